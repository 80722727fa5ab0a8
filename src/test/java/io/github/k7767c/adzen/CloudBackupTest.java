package io.github.k7767c.adzen;

import static io.github.k7767c.adzen.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import io.github.k7767c.adzen.standin.AndroidKeyStoreStandIn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CloudBackup against the stand-in WebDAV server (stubs/webdav), started once for the class. */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {
    @ClassRule public static final TemporaryFolder TEMP = new TemporaryFolder();
    private static Process server;
    private static String root;
    private static Path dav;
    private Context context;

    @BeforeClass public static void startServer() throws IOException {
        Path data = TEMP.newFolder("webdav").toPath();
        dav = data.resolve("dav");
        server = webDavStub(data, "alice", "s3cret", "300").start();
        root = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        assertNotNull("WebDAV stub did not start", root);
        trustStandInCertificate(data);
    }

    @AfterClass public static void stopServer() {
        server.destroy();
        forgetStandInCertificate();
    }

    @Before public void setUp() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStandIn());
        context = RuntimeEnvironment.getApplication();
    }

    @Test public void backsUpListsRestoresAndDeletes() throws Exception {
        LocalData data = new LocalData(context);
        try (CloudBackup cloud = new CloudBackup(context)) {
            cloud.configure(root + "backups", " alice ", "s3cret");
            assertEquals(root + "backups/", cloud.folder());
            data.packages("whitelist", Set.of("com.example.first"));
            String older = cloud.upload();
            Thread.sleep(1050 - System.currentTimeMillis() % 1000);
            data.packages("whitelist", Set.of("com.example.second"));
            String newer = cloud.upload();

            List<CloudBackup.Entry> backups = cloud.list();
            assertEquals(List.of(newer, older), names(backups));
            assertEquals(Files.readString(dav.resolve("backups").resolve(newer)), data.backup());

            cloud.restore(backups.get(1));
            assertEquals(Set.of("com.example.first"), new LocalData(context).packages("whitelist"));

            PageExtras.deleteBackup(cloud, backups.get(0));
            assertEquals(List.of(older), names(cloud.list()));
            assertFalse(Files.exists(dav.resolve("backups").resolve(newer)));
        }
    }

    @Test public void keepsTheNewestFifteenAndLeavesOtherFiles() throws Exception {
        Path folder = Files.createDirectories(dav.resolve("full"));
        for (int day = 1; day <= 15; day++)
            Files.writeString(folder.resolve(String.format("xiyou-independent-202001%02d-120000-0000000%x.json", day, day % 16)), "{}");
        Files.writeString(folder.resolve("notes.txt"), "mine");
        Files.writeString(folder.resolve("xiyouF4-backup.json"), "mine");
        try (CloudBackup cloud = new CloudBackup(context)) {
            cloud.configure(root + "full/", "alice", "s3cret");
            String name = cloud.upload();
            List<String> names = names(cloud.list());
            assertEquals(15, names.size());
            assertEquals(name, names.get(0));
            assertEquals("xiyou-independent-20200102-120000-00000002.json", names.get(14));
        }
        assertFalse(Files.exists(folder.resolve("xiyou-independent-20200101-120000-00000001.json")));
        assertTrue(Files.exists(folder.resolve("notes.txt")));
        assertTrue(Files.exists(folder.resolve("xiyouF4-backup.json")));
    }

    @Test public void storesThePasswordEncryptedAndRefusesHttp() throws Exception {
        try (CloudBackup cloud = new CloudBackup(context)) {
            assertThrows(IllegalArgumentException.class, () -> cloud.configure("http://127.0.0.1/dav/", "alice", "s3cret"));
            cloud.configure(root + "secret/", "alice", "s3cret");
            cloud.configure(root + "secret/", "alice", "");
            for (Object value : new LocalData(context).preferences().getAll().values())
                assertFalse(String.valueOf(value).contains("s3cret"));
            // The kept password still signs in.
            assertTrue(cloud.upload().startsWith("xiyouF4-"));
        }
    }

    @Test public void wrongPasswordGivesTheServersRefusal() throws Exception {
        try (CloudBackup cloud = new CloudBackup(context)) {
            cloud.configure(root + "refused/", "alice", "wrong");
            IOException error = assertThrows(IOException.class, cloud::list);
            assertTrue(error.getMessage(), error.getMessage().startsWith("HTTP 401"));
        }
    }

    private static List<String> names(List<CloudBackup.Entry> backups) {
        List<String> names = new ArrayList<>();
        for (CloudBackup.Entry entry : backups) names.add(entry.name());
        return names;
    }
}
