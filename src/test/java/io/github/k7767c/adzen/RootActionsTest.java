/*
 * Each test gets a temporary folder laid out like a device root with an existing system/etc/hosts
 * file. The su command comes from the system property named by RootActions.SU. The tests cover
 * hosts blocking with backup, status and restore, and the refusal when another hosts module is
 * present. They also cover writing, syntax-checking and removing a guard module, and the reports
 * or exception when su fails or cannot be found.
 */
package io.github.k7767c.adzen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs RootActions through the stand-in su (stubs/root/su) on a scratch device folder. */
@RunWith(RobolectricTestRunner.class)
public class RootActionsTest {
    /**
     * The original hosts content, which the backup and the restore must keep byte for byte.
     */
    private static final String OLD_HOSTS = "127.0.0.1 localhost\n10.1.2.3 printer.lan\n";
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File device;
    private File hosts;

    @Before
    public void device() throws IOException {
        device = temp.newFolder("device");
        hosts = new File(device, "system/etc/hosts");
        hosts.getParentFile().mkdirs();
        Files.writeString(hosts.toPath(), OLD_HOSTS);
        // The property holds the su script path followed by the device folder; every file the
        // tests check lies under that folder.
        System.setProperty(RootActions.SU, new File("stubs/root/su").getAbsolutePath() + " " + device);
    }

    private final String runSu = System.getProperty(RootActions.SU);

    @After
    public void reset() {
        if (runSu == null) System.clearProperty(RootActions.SU);
        else System.setProperty(RootActions.SU, runSu);
    }

    private RootActions actions() throws IOException {
        return new RootActions(RuntimeEnvironment.getApplication());
    }

    @Test
    public void hostsAreBackedUpAppliedReportedAndRestored() throws IOException {
        // Two domains give the count 2 in the report, and the old file must already be saved as
        // hosts.bak when the new entries are written.
        String applied = actions().hosts(Set.of("ads.example.com", "track.example.net"));
        assertTrue(applied, applied.startsWith("已应用 2 条屏蔽域名"));
        assertEquals(OLD_HOSTS, Files.readString(new File(device, "data/adb/adzen/hosts.bak").toPath()));
        String written = Files.readString(hosts.toPath());
        assertTrue(written, written.contains("0.0.0.0 ads.example.com\n0.0.0.0 track.example.net\n"));

        String status = actions().hostsStatus();
        assertTrue(status, status.contains("2 条屏蔽域名") && status.contains("ads.example.com track.example.net"));

        // Restoring writes the backup back over hosts and then deletes the backup.
        String restored = actions().disableHosts();
        assertTrue(restored, restored.contains("已恢复原 hosts"));
        assertEquals(OLD_HOSTS, Files.readString(hosts.toPath()));
        assertFalse(new File(device, "data/adb/adzen/hosts.bak").exists());
    }

    @Test
    public void hostsStopsWhenAnotherHostsModuleIsPresent() throws IOException {
        // A file at a module's system/etc/hosts path counts as another hosts module; the report
        // names it by its folder, hosts.
        File other = new File(device, "data/adb/modules/hosts/system/etc/hosts");
        other.getParentFile().mkdirs();
        Files.writeString(other.toPath(), "0.0.0.0 other.example\n");
        String report = actions().hosts(Set.of("ads.example.com"));
        assertTrue(report, report.contains("其他 HOSTS 模块： hosts"));
        // The refusal leaves hosts untouched and makes no backup.
        assertEquals(OLD_HOSTS, Files.readString(hosts.toPath()));
        assertFalse(new File(device, "data/adb/adzen/hosts.bak").exists());
    }

    @Test
    public void guardWritesACheckedModuleThatStatusReportsAndRemoves() throws Exception {
        String report = actions().guard(true);
        assertTrue(report, report.contains("守护进程已启动"));
        File module = new File(device, "data/adb/modules/adzen_guard");
        // sh -n parses each script without running it; exit code 0 means no syntax errors, and any
        // output is shown in the failure message.
        for (String script : new String[]{"service.sh", "guard.sh"}) {
            Process check = new ProcessBuilder("sh", "-n", new File(module, script).getPath())
                    .redirectErrorStream(true).start();
            String errors = new String(check.getInputStream().readAllBytes());
            assertEquals(script + ": " + errors, 0, check.waitFor());
        }
        String status = actions().status();
        assertTrue(status, status.startsWith("守护模块：已安装\n"));

        // Turning the guard off deletes the module folder, and status then reports it as not
        // installed.
        actions().guard(false);
        assertFalse(module.exists());
        assertTrue(actions().status().startsWith("守护模块：未安装\n"));
    }

    @Test
    public void failingSuGivesTheErrorReport() throws IOException {
        // The false command exits with code 1, which status and hosts turn into a failure report
        // quoting that code.
        System.setProperty(RootActions.SU, "false");
        RootActions actions = actions();
        assertTrue(actions.status().startsWith("ROOT 执行失败（退出码 1）"));
        assertTrue(actions.hosts(Set.of("ads.example.com")).startsWith("ROOT 执行失败（退出码 1）"));
        // Where the caller catches IOException instead of showing a report.
        assertThrows(IOException.class, () -> actions.keep(true));
        // A path to a file that does not exist cannot be started, and guard reports this as
        // failing to get root instead of giving an exit code.
        System.setProperty(RootActions.SU, new File(device, "missing-su").getPath());
        assertTrue(actions().guard(true).startsWith("无法获取 ROOT"));
    }
}
