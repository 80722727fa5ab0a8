/*
 * Tests the 沙僧 DNS filter end to end through HomeActivity: the proxy switch and VPN consent, the
 * overlay permission, restore at boot, per-app scope, statistics, the upstream setting and the
 * domains page. Two Robolectric shadows let DnsFilterService run on the JVM. Tunnel hands the
 * service a descriptor taken from a UNIX socket the test holds, and Protect lets it use its
 * upstream UDP socket, so real IP/UDP/DNS packets travel between the test and the running filter.
 * For URL imports, a separate JVM serves files over HTTPS; it is started once per class, and its
 * certificate is trusted here until the class ends. Static service state is reset after each test.
 */
package io.github.k7767c.adzen;

import static io.github.k7767c.adzen.Pages.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import io.github.k7767c.adzen.engine.DnsPackets;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** 沙僧 as the app joins it: page 1 (HomeActivity's own controls), the filter loop, domains page 10. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SasengPagesTest.Tunnel.class, SasengPagesTest.Protect.class})
public class SasengPagesTest {
    // UPSTREAM is a loopback address the test both saves as the upstream setting and binds a UDP
    // socket to on port 53, so relayed queries arrive at this test.
    private static final String PROXY = "开启(本地)代理模式", UPSTREAM = "127.0.0.86";

    /**
     * Robolectric's VpnService.Builder parses addresses with Android's own InetAddress method and
     * has no tun device: establish() hands out the test's end of a socket pair instead.
     */
    @Implements(VpnService.Builder.class)
    public static class Tunnel {
        /**
         * Must be set before the service starts; establish() wraps whatever descriptor it holds at
         * that moment.
         */
        static FileDescriptor tun;
        @RealObject private VpnService.Builder builder;

        /**
         * Each builder setter does nothing and returns the same builder, so the service's chained
         * calls carry on.
         */
        @Implementation protected VpnService.Builder addAddress(String address, int prefixLength) { return builder; }
        @Implementation protected VpnService.Builder addRoute(String address, int prefixLength) { return builder; }
        @Implementation protected VpnService.Builder addDnsServer(String address) { return builder; }

        @Implementation protected ParcelFileDescriptor establish() {
            return new ParcelFileDescriptor((ParcelFileDescriptor) null) {
                @Override public FileDescriptor getFileDescriptor() { return tun; }
                // Closing does nothing, so the socket stays open and remains owned by the test's
                // try-with-resources.
                @Override public void close() { }
            };
        }
    }

    /** VpnService.protect(DatagramSocket) reads Android's own socket descriptor, which the JVM lacks. */
    @Implements(VpnService.class)
    public static class Protect extends ShadowVpnService {
        /**
         * Reports success without touching the socket, so the filter goes on to use it for
         * upstream traffic.
         */
        @Implementation protected boolean protect(DatagramSocket socket) { return true; }
    }

    // A class rule, so the served files and the certificate folder last across every test in the
    // class.
    @ClassRule public static final TemporaryFolder TEMP = new TemporaryFolder();
    private static Process files;
    private static Path served;
    private static String root;
    private final Context context = RuntimeEnvironment.getApplication();
    // The preferences the pages write; the tests read their results back from here.
    private final SharedPreferences preferences = context.getSharedPreferences("independent_v1", 0);
    // Kept so a test can pause and resume the activity it started.
    private ActivityController<HomeActivity> controller;

    /**
     * A plain HTTPS file host on 127.0.0.1 in its own JVM (Robolectric's crypto provider is first
     * in this one), with the key and trust store the stand-in WebDAV server makes.
     */
    private static final String HOST = """
            import com.sun.net.httpserver.*; import java.io.*; import java.net.*; import java.nio.file.*; import java.security.*; import javax.net.ssl.*;
            public class FileHost { public static void main(String[] a) throws Exception {
              KeyStore keys = KeyStore.getInstance("PKCS12"); keys.load(new FileInputStream(a[0] + "/server.p12"), "changeit".toCharArray());
              KeyManagerFactory m = KeyManagerFactory.getInstance("SunX509"); m.init(keys, "changeit".toCharArray());
              SSLContext tls = SSLContext.getInstance("TLS"); tls.init(m.getKeyManagers(), null, null);
              HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0); s.setHttpsConfigurator(new HttpsConfigurator(tls));
              s.createContext("/", e -> { try (e) { byte[] b = Files.readAllBytes(Path.of(a[1], e.getRequestURI().getPath())); e.sendResponseHeaders(200, b.length); e.getResponseBody().write(b); } });
              s.start(); System.out.println(s.getAddress().getPort()); System.out.flush(); Thread.sleep(300_000); System.exit(0); } }
            """;

    // Order matters: webDavStub must finish writing server.p12 before the host program loads it,
    // and the host must print its port before root can be formed.
    @BeforeClass public static void serveFiles() throws Exception {
        Path data = TEMP.newFolder("https").toPath();
        served = TEMP.newFolder("files").toPath();
        webDavStub(data, "u", "p", "0").redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        Files.writeString(data.resolve("FileHost.java"), HOST);
        // Runs the source file directly with the java launcher; its arguments are the key-store
        // folder and the folder whose files it serves.
        files = new ProcessBuilder(javaLauncher(), data.resolve("FileHost.java").toString(), data.toString(), served.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // readLine blocks until the host prints the port it was bound to, since it asked for port
        // 0.
        root = "https://127.0.0.1:" + new BufferedReader(new InputStreamReader(files.getInputStream())).readLine() + "/";
        trustStandInCertificate(data);
    }

    @AfterClass public static void stopFiles() {
        // Stops the host and removes its certificate from this JVM's trust.
        files.destroy();
        forgetStandInCertificate();
    }

    @After public void reset() {
        // Both fields are static, so they are reset here to keep one test's service state out of
        // the next.
        DnsFilterService.active = false;
        DnsFilterService.failure = "";
    }

    @Test public void proxySwitchAsksForVpnConsentThenStartsAndStopsTheFilter() {
        HomeActivity activity = start();
        click(activity, "沙僧");
        // Because prepare returns an intent, the switch has to go through the consent screen; a
        // cancelled result must leave the filter off and unstarted.
        ShadowVpnService.setPrepareResult(new Intent("test.VPN_CONSENT"));
        click(activity, PROXY);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("VPN 未授权", ShadowToast.getTextOfLatestToast());
        assertFalse(preferences.getBoolean("dns_enabled", false));
        assertFalse(startedFilter());

        click(activity, PROXY);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        idle();
        assertTrue(preferences.getBoolean("dns_enabled", false));
        assertTrue(startedFilter());

        // Marking the service active makes the page treat the filter as running, so the same
        // switch now stops it.
        DnsFilterService.active = true;
        click(activity, "沙僧");
        click(activity, PROXY);
        Intent stopped;
        // The stopped-service queue may hold other services; it is drained until DnsFilterService
        // appears or the queue is empty.
        do stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        while (stopped != null && !stopped.getComponent().getClassName().equals(DnsFilterService.class.getName()));
        assertNotNull(stopped);
        assertFalse(preferences.getBoolean("dns_enabled", true));
    }

    @Test public void overlayWaitsForPermissionAndAutoStartRestoresTheFilterAtBoot() {
        HomeActivity activity = start();
        click(activity, "沙僧");
        // Without the permission, the click opens the system settings screen and the flag stays
        // off until a resume finds the permission granted.
        ShadowSettings.setCanDrawOverlays(false);
        click(activity, "开启悬浮窗(显示域名)");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(preferences.getBoolean("dns_overlay", false));
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        idle();
        assertTrue(preferences.getBoolean("dns_overlay", false));

        click(activity, "是否自动启动代理");
        assertTrue(preferences.getBoolean("dns_auto_start", false));
        preferences.edit().putBoolean("dns_enabled", true).commit();
        // Earlier starts are cleared so only the boot broadcasts count.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        ShadowVpnService.setPrepareResult(new Intent("test.VPN_CONSENT"));
        // While consent is still needed, the boot restore records a failure and starts nothing;
        // once prepare returns null, the next boot starts the filter.
        boot();
        assertEquals("开机恢复需要重新授权 VPN", DnsFilterService.failure);
        assertFalse(startedFilter());
        ShadowVpnService.setPrepareResult(null);
        boot();
        assertTrue(startedFilter());
    }

    @Test public void perAppModeNeedsChosenAppsAndLocksWhileRunning() {
        // A single launcher app is registered so the picker has exactly one row, at index 0.
        ResolveInfo news = new ResolveInfo();
        news.activityInfo = new ActivityInfo();
        news.activityInfo.packageName = "com.example.news";
        news.activityInfo.name = "com.example.news.Main";
        news.activityInfo.applicationInfo = new ApplicationInfo();
        news.activityInfo.applicationInfo.packageName = "com.example.news";
        news.nonLocalizedLabel = "News";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), news);
        HomeActivity activity = start();
        click(activity, "沙僧");
        // Global mode is switched off; with no apps chosen yet, the proxy switch must then refuse
        // to start.
        click(activity, "是否开启全局(对所有应用生效)");
        assertFalse(preferences.getBoolean("dns_global", true));
        click(activity, PROXY);
        assertEquals("请先选择拦截应用，或开启全局模式", ShadowToast.getTextOfLatestToast());

        click(activity, "拦截应用");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = first(picker.getWindow().getDecorView(), ListView.class);
        list.performItemClick(null, 0, 0);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Set.of("com.example.news"), preferences.getStringSet("dns_apps", Set.of()));

        // While the filter runs, changing the app scope is refused, and global mode stays off.
        DnsFilterService.active = true;
        click(activity, "是否开启全局(对所有应用生效)");
        assertEquals("请先关闭代理，再修改应用范围", ShadowToast.getTextOfLatestToast());
        assertFalse(preferences.getBoolean("dns_global", true));
    }

    @Test public void statisticsShowTheCountsAndClear() {
        // One query and one blocked outcome are recorded before the page opens; the neutral button
        // clears both counters.
        DnsTraffic.query(context);
        DnsTraffic.outcome(context, "ads.example.com", "blocked");
        HomeActivity activity = start();
        click(activity, "沙僧");
        click(activity, "拦截统计");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String shown = shownText(dialog.getWindow().getDecorView());
        assertTrue(shown, shown.contains("DNS 请求：1\n拦截次数：1\n解析失败：0") && shown.contains("拦截  ads.example.com"));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(0, DnsTraffic.count(context, "blocked"));
        assertEquals(0, DnsTraffic.count(context, "queries"));
    }

    /** The upstream set in the ⋮ menu is where the running filter relays allowed queries. */
    @Test public void filterBlocksListedDomainsAndRelaysOthersToTheUpstreamSetting() throws Exception {
        HomeActivity activity = start();
        click(activity, "沙僧");
        EditText field = upstreamDialog(activity);
        // An address of three parts is rejected with a toast and the dialog stays open, so the
        // same field is reused.
        field.setText("10.0.0");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("请输入 IPv4 地址", ShadowToast.getTextOfLatestToast());
        field.setText(UPSTREAM);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(UPSTREAM, preferences.getString("dns_upstream", ""));

        // The block list and the overlay flag are written straight to preferences instead of
        // through the page.
        preferences.edit().putStringSet("domains", Set.of("ads.example.com")).putBoolean("dns_overlay", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
        Path socket = TEMP.getRoot().toPath().resolve("tun.sock");
        // A connected pair of UNIX sockets acts as the tun device: the accepted end's descriptor
        // goes to Tunnel.tun, and the test writes and reads IP packets on app.
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
             DatagramSocket upstream = new DatagramSocket(new InetSocketAddress(UPSTREAM, 53));
             SocketChannel app = SocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(socket));
            app.connect(UnixDomainSocketAddress.of(socket));
            Tunnel.tun = descriptor(server.accept());
            // Tunnel.tun is already set, so establish() hands this descriptor to the service; the
            // failure text becomes the assertion message.
            ServiceController<DnsFilterService> service = Robolectric.buildService(DnsFilterService.class).create().startCommand(0, 1);
            assertTrue(DnsFilterService.failure, DnsFilterService.active);

            byte[] blocked = query(7, "ads.example.com");
            DnsPackets.Question asked = DnsPackets.read(blocked, blocked.length);
            // A listed domain is answered by the filter itself, with the reply DnsPackets builds
            // for a blocked question.
            assertArrayEquals(DnsPackets.reply(asked, DnsPackets.blocked(asked)), exchange(app, blocked));
            // 200 ms of main-looper time let the overlay window show the blocked domain.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(
                    service.get().getSystemService(WindowManager.class))).getViews();
            assertTrue(windows.stream().anyMatch(view -> view instanceof TextView overlay
                    && overlay.getText().toString().equals("沙僧 DNS · 已拦截\nads.example.com")));

            byte[] allowed = query(8, "www.example.org");
            asked = DnsPackets.read(allowed, allowed.length);
            app.write(ByteBuffer.wrap(allowed));
            DatagramPacket received = new DatagramPacket(new byte[512], 512);
            upstream.setSoTimeout(5000);
            upstream.receive(received);
            byte[] message = Arrays.copyOf(received.getData(), received.getLength());
            // An unlisted domain is forwarded to the upstream address as the bare DNS message,
            // without the IP and UDP headers.
            assertArrayEquals(asked.message(), message);
            // Turns the received query into a response by setting header bits and appending a
            // fixed 16-byte record, then sends it back to the filter's source address; the app end
            // must get it wrapped by DnsPackets.reply.
            byte[] answer = Arrays.copyOf(message, message.length + 16);
            answer[2] |= (byte) 0x80;
            answer[3] = (byte) 0x80;
            answer[7] = 1;
            System.arraycopy(new byte[]{(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 93, (byte) 184, (byte) 216, 34},
                    0, answer, message.length, 16);
            upstream.send(new DatagramPacket(answer, answer.length, received.getSocketAddress()));
            assertArrayEquals(DnsPackets.reply(asked, answer), receive(app));

            // The traffic log is written after the relay, so the test polls for the allowed line
            // before checking 2 queries, 1 blocked and 0 errors.
            waitFor(() -> DnsTraffic.summary(context).contains("放行  www.example.org"));
            assertEquals(2, DnsTraffic.count(context, "queries"));
            assertEquals(1, DnsTraffic.count(context, "blocked"));
            assertEquals(0, DnsTraffic.count(context, "errors"));
            service.destroy();
            assertFalse(DnsFilterService.active);
        }
    }

    @Test public void domainsPageImportsHostsAndListsAddsPreviewsAndClears() throws Exception {
        // Of the four lines in hosts.txt, only ads and track are merged, giving 2; list.txt then
        // adds cdn.ads and its bad/path line is rejected, giving 1 more and 3 in all.
        Files.writeString(served.resolve("hosts.txt"), "# ads\n0.0.0.0 ads.example.com\n127.0.0.1 track.example.net # t\n10.0.0.1 lan.example.org\n");
        Files.writeString(served.resolve("list.txt"), "cdn.ads.example.com\nbad/path\n");
        HomeActivity activity = start();
        click(activity, "沙僧");
        click(activity, "过滤规则");
        EditText url = (EditText) find(activity.getWindow().getDecorView(), "DNS 规则源地址");
        // A plain HTTP URL is rejected with a field error.
        url.setText("http://127.0.0.1/hosts.txt");
        click(activity, "从 URL 导入");
        assertEquals("请使用不带账号或片段的 HTTPS 地址", url.getError().toString());
        url.setText(root + "hosts.txt");
        assertEquals("已合并 2 条，当前 2 条", clickForToast(activity, "从 URL 导入"));
        ((EditText) find(activity.getWindow().getDecorView(), "DNS 规则源地址")).setText(root + "list.txt");
        assertEquals("已合并 1 条，当前 3 条", clickForToast(activity, "从 URL 导入"));

        EditText domain = (EditText) find(activity.getWindow().getDecorView(), "手动屏蔽域名");
        // The wildcard is rejected; the mixed-case name with a trailing dot is saved as
        // pop.example.com, bringing the total to 4.
        domain.setText("*.example.com");
        click(activity, "添加屏蔽域名");
        assertEquals("请输入明确域名，不包含网址路径或通配符", domain.getError().toString());
        domain.setText("Pop.Example.COM.");
        click(activity, "添加屏蔽域名");
        assertEquals(Set.of("ads.example.com", "track.example.net", "cdn.ads.example.com", "pop.example.com"),
                preferences.getStringSet("domains", Set.of()));

        click(activity, "预览屏蔽域名");
        AlertDialog preview = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shownText(preview.getWindow().getDecorView()).startsWith("全部 4 条域名"));
        preview.dismiss();
        click(activity, "清空屏蔽域名");
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(preferences.getStringSet("domains", Set.of()).isEmpty());
        assertTrue(shownText(activity.getWindow().getDecorView()).contains("已加载 0 条屏蔽域名"));
    }

    private EditText upstreamDialog(HomeActivity activity) {
        menu(activity, "上游 DNS 设置");
        // Returns the first EditText in the dialog that the overflow-menu item opens.
        return first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
    }

    /** The FileDescriptor of a JVM socket, for the tunnel stand-in (no public accessor on the JVM). */
    private static FileDescriptor descriptor(SocketChannel channel) throws ReflectiveOperationException {
        // Reads the private fd field of the channel's runtime class through Unsafe, looking the
        // field up by its offset.
        java.lang.reflect.Field field = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) field.get(null);
        return (FileDescriptor) unsafe.getObject(channel, unsafe.objectFieldOffset(channel.getClass().getDeclaredField("fd")));
    }

    /** An IPv4 UDP packet from 10.87.0.1 to the filter's resolver 10.87.0.2:53 asking for A of name. */
    private static byte[] query(int id, String name) {
        // Builds the DNS name in wire form: a leading dot is added, then each dot is replaced by
        // the length of the label after it, so "ads.example.com" becomes 3ads7example3com in 16
        // bytes.
        byte[] labels = ("." + name).getBytes();
        for (int at = 0, dot; at < labels.length; at = dot) {
            dot = at + 1;
            while (dot < labels.length && labels[dot] != '.') dot++;
            labels[at] = (byte) (dot - at - 1);
        }
        // 20-byte IPv4 header plus 8-byte UDP header, 12-byte DNS header, the name, then the
        // terminating zero, type and class (5 bytes); "ads.example.com" gives 28+12+16+5 = 61.
        int size = 28 + 12 + labels.length + 5;
        byte[] packet = new byte[size];
        packet[0] = 0x45;
        packet[2] = (byte) (size >> 8); packet[3] = (byte) size; packet[8] = 64; packet[9] = 17;
        System.arraycopy(new byte[]{10, 87, 0, 1, 10, 87, 0, 2}, 0, packet, 12, 8);
        packet[20] = (byte) 0x9C; packet[21] = 0x40; packet[23] = 53;
        // The UDP length excludes the 20-byte IP header, so a 61-byte packet carries 41.
        packet[24] = (byte) ((size - 20) >> 8); packet[25] = (byte) (size - 20);
        packet[29] = (byte) id; packet[30] = 1; packet[33] = 1;
        System.arraycopy(labels, 0, packet, 40, labels.length);
        // Sets the low bytes of the question's type and class fields.
        packet[size - 3] = 1; packet[size - 1] = 1;
        return packet;
    }

    private static byte[] exchange(SocketChannel app, byte[] packet) throws IOException, InterruptedException {
        // Writes one packet and returns what comes back, or an empty array if nothing arrives in 5
        // s.
        app.write(ByteBuffer.wrap(packet));
        return receive(app);
    }

    private static byte[] receive(SocketChannel app) throws IOException, InterruptedException {
        // Polls without blocking, every 10 ms for up to 5 s, until the first bytes arrive, then
        // waits 50 ms and reads once more to collect the rest of the reply before blocking mode is
        // restored.
        app.configureBlocking(false);
        ByteBuffer buffer = ByteBuffer.allocate(1500);
        for (long end = System.currentTimeMillis() + 5000; buffer.position() == 0 && System.currentTimeMillis() < end; Thread.sleep(10))
            app.read(buffer);
        Thread.sleep(50);
        app.read(buffer);
        app.configureBlocking(true);
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    private static boolean startedFilter() {
        // True if any start intent sent so far names DnsFilterService.
        return shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .anyMatch(intent -> DnsFilterService.class.getName().equals(intent.getComponent().getClassName()));
    }

    private void boot() {
        // The idle lets the boot receiver run before the caller checks its effects.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
    }

    private HomeActivity start() {
        // Stores the controller so tests can pause and resume the same activity.
        controller = startHome(null);
        return controller.get();
    }
}
