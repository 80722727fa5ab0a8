/*
 * Runs a local VPN that takes only DNS traffic, answers queries for blocked domains itself and
 * forwards the rest to an IPv4 upstream. onStartCommand builds the tunnel, worker pool, settings
 * listener and overlay, then starts a reader thread that parses each packet from the tunnel and
 * queues an answer task. Two pool threads resolve queries and write replies back to the tunnel
 * under a shared lock. The volatile stopping flag is the shared stop signal: shutdown sets it once
 * and releases every resource, and the reader, tasks and writes all check it before acting.
 */
package io.github.k7767c.adzen;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import io.github.k7767c.adzen.engine.DnsPackets;
import io.github.k7767c.adzen.engine.Values;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DnsFilterService extends VpnService {
    /**
     * Package-level static state, so other classes can read whether the filter runs and why it
     * last failed without binding to the service.
     */
    static volatile boolean active;
    static volatile String failure = "";
    private volatile boolean stopping;
    /**
     * Swapped for a whole new set rather than edited in place, so a task on a pool thread always
     * sees one complete rule set.
     */
    private volatile Set<String> blocked = Values.set(new String[0]);
    private ParcelFileDescriptor tun;
    private FileOutputStream output;
    /**
     * Guards output, so a reply is never written while shutdown is closing the stream.
     */
    private final Object writes = new Object();
    private ThreadPoolExecutor tasks;
    /**
     * Upstream sockets still in use, kept so shutdown can close them and unblock threads waiting
     * in receive.
     */
    private final Set<DatagramSocket> sockets = ConcurrentHashMap.newKeySet();
    private String upstream;
    private Thread reader;
    private volatile DnsDomainOverlay overlay;
    private final SharedPreferences.OnSharedPreferenceChangeListener changed =
            (p, key) -> {
                // A change to the domain list reloads the full set from storage, so edits apply to
                // a running filter without a restart.
                if ("domains".equals(key))
                    blocked = new HashSet<>(new LocalData(this).domains());
                DnsDomainOverlay current = overlay;
                if ("dns_overlay".equals(key) && current != null)
                    current.sync(p.getBoolean("dns_overlay", false));
            };

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // A STOP intent records that the filter is off before tearing down, so it is not seen as
        // enabled later.
        if (intent != null && "STOP".equals(intent.getAction())) {
            new LocalData(this).setFlag("dns_enabled", false);
            shutdown();
            stopSelf();
            return START_NOT_STICKY;
        }
        // A second start while running is ignored, which keeps a second tunnel and reader from
        // being created.
        if (active) return START_NOT_STICKY;
        stopping = false;
        try {
            ForegroundNotice.start(this, 41, "沙僧 DNS 过滤",
                    "仅过滤系统 DNS；应用自带 DoH/DoT 不受此规则约束",
                    DnsFilterService.class);
            LocalData local = new LocalData(this);
            blocked = new HashSet<>(local.domains());
            // The upstream must be an IPv4 literal, so getByName in answer parses it directly
            // instead of needing a DNS lookup.
            upstream = local.text("dns_upstream", "223.5.5.5");
            if (!ipv4(upstream)) throw new IOException("上游 DNS 必须是 IPv4 地址");
            // Each address family gets a /32 or /128 route only to the tunnel's own DNS server
            // address, so only traffic to that address enters the tunnel. Blocking mode makes the
            // reader's read wait for a packet instead of returning at once.
            Builder builder = new Builder().setSession("Adzen DNS").setMtu(1500)
                    .addAddress("10.87.0.1", 32).addRoute("10.87.0.2", 32).addDnsServer("10.87.0.2")
                    .addAddress("fd87::1", 128).addRoute("fd87::2", 128).addDnsServer("fd87::2")
                    .setBlocking(true);
            // Without global mode only the selected apps are routed through the tunnel.
            if (!local.flag("dns_global", true)) {
                Set<String> apps = local.packages("dns_apps");
                if (apps.isEmpty()) throw new IOException("请先选择拦截应用或开启全局模式");
                for (String packageName : apps) builder.addAllowedApplication(packageName);
            }
            // establish returns null when VPN permission is not in effect, which is turned into a
            // failure here.
            tun = builder.establish();
            if (tun == null) throw new IOException("VPN 授权未生效");
            stopping = false;
            active = true;
            failure = "";
            output = new FileOutputStream(tun.getFileDescriptor());
            // Two fixed threads with a 24-slot queue; when 26 queries are pending, the next is
            // rejected and counted as an error, unless the service is stopping.
            tasks = new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(24), (task, pool) -> {
                        if (!stopping) DnsTraffic.outcome(this, "（DNS 队列已满）", "errors");
                    });
            local.preferences().registerOnSharedPreferenceChangeListener(changed);
            local.setFlag("dns_enabled", true);
            overlay = new DnsDomainOverlay(this);
            overlay.sync(local.flag("dns_overlay", false));
            reader = new Thread(this::read, "independent-vpn");
            reader.start();
        } catch (Exception e) {
            // Any startup failure keeps its message for display, clears the enabled flag and
            // releases whatever was already opened.
            failure = e.getMessage() == null ? "VPN 启动失败" : e.getMessage();
            new LocalData(this).setFlag("dns_enabled", false);
            shutdown();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    static boolean ipv4(String host) {
        // The -1 limit keeps trailing empty parts, so "1.2.3." splits into four parts, its last
        // one empty, and is rejected.
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String part : parts) {
            try {
                if (part.isEmpty() || !part.matches("[0-9]{1,3}")
                        || Integer.parseInt(part) > 255) return false;
            } catch (NumberFormatException e) { return false; }
        }
        return true;
    }

    private void read() {
        try (FileInputStream in = new FileInputStream(tun.getFileDescriptor())) {
            // One read returns one packet, and 1500 bytes matches the tunnel MTU.
            byte[] buffer = new byte[1500];
            while (!stopping) {
                int length = in.read(buffer);
                if (length <= 0) break;
                // The packet is copied because the buffer is reused for the next read while the
                // task still runs on a pool thread.
                DnsPackets.Question question = DnsPackets.read(
                        Arrays.copyOf(buffer, length), length);
                // Packets that DnsPackets.read does not turn into a question are dropped without a
                // reply.
                if (question == null) continue;
                DnsTraffic.query(this);
                tasks.execute(() -> answer(question));
            }
        } catch (IOException | RuntimeException e) {
            if (!stopping) failure = "DNS 接口中断";
        } finally {
            // The loop ended on its own (end of stream or an error), so the service tears itself
            // down; when stopping is already set, shutdown has already run.
            if (!stopping) {
                shutdown();
                stopSelf();
            }
        }
    }

    private void answer(DnsPackets.Question question) {
        if (stopping) return;
        try {
            // The overlay is told about each queried domain and whether it is blocked, before the
            // answer is built.
            boolean shouldBlock = blocked.contains(question.domain());
            DnsDomainOverlay current = overlay;
            if (current != null) current.domain(question.domain(), shouldBlock);
            byte[] response;
            if (shouldBlock) response = DnsPackets.blocked(question);
            else {
                try (DatagramSocket socket = new DatagramSocket()) {
                    sockets.add(socket);
                    // protect exempts the socket from the VPN, so the forwarded query goes to the
                    // real network rather than back into this tunnel.
                    if (!protect(socket)) throw new IOException("无法保护 DNS 上游套接字");
                    socket.connect(InetAddress.getByName(upstream), 53);
                    // A 2.5-second timeout makes receive throw, which is an IOException and so
                    // counts the query as an error.
                    socket.setSoTimeout(2500);
                    socket.send(new DatagramPacket(question.message(), question.message().length));
                    byte[] buffer = new byte[4096];
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    response = Arrays.copyOf(buffer, packet.getLength());
                    // A response that DnsPackets.responseFor does not accept as the answer to this
                    // question is dropped and counted as an error.
                    if (!DnsPackets.responseFor(question, response)) {
                        DnsTraffic.outcome(this, question.domain(), "errors");
                        return;
                    }
                } finally {
                    // try-with-resources closes the socket before this block runs, so this removes
                    // it from the set.
                    sockets.removeIf(DatagramSocket::isClosed);
                }
            }
            // Responses over 1400 bytes are dropped as errors, leaving headroom under the tunnel's
            // 1500-byte MTU for the reply built around them.
            if (response.length > 1400) {
                DnsTraffic.outcome(this, question.domain(), "errors");
                return;
            }
            byte[] reply = DnsPackets.reply(question, response);
            synchronized (writes) {
                // Checked again under the lock because shutdown may have closed output since the
                // first check.
                if (stopping) return;
                FileOutputStream stream = output;
                if (stream != null) {
                    stream.write(reply);
                    DnsTraffic.outcome(this, question.domain(),
                            shouldBlock ? "blocked" : "allowed");
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            if (!stopping) DnsTraffic.outcome(this, question.domain(), "errors");
        }
    }

    private synchronized void shutdown() {
        // Only the first call does the teardown, so the reader, onRevoke, onDestroy and failed
        // starts can all call it.
        if (stopping) return;
        stopping = true;
        active = false;
        new LocalData(this).preferences().unregisterOnSharedPreferenceChangeListener(changed);
        // Closing open upstream sockets wakes tasks blocked in receive; shutdownNow then
        // interrupts the pool.
        for (DatagramSocket socket : sockets) socket.close();
        sockets.clear();
        if (tasks != null) tasks.shutdownNow();
        if (tun != null) try { tun.close(); } catch (IOException ignored) {}
        tun = null;
        // Clearing output under the same lock as writes means any task that gets the lock
        // afterwards finds it null and skips writing.
        synchronized (writes) {
            if (output != null) try { output.close(); } catch (IOException ignored) {}
            output = null;
        }
        DnsDomainOverlay current = overlay;
        overlay = null;
        if (current != null) current.close();
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    @Override public void onRevoke() {
        // Called when VPN permission is taken away, so the enabled flag is cleared before
        // teardown.
        new LocalData(this).setFlag("dns_enabled", false);
        shutdown();
        stopSelf();
        super.onRevoke();
    }

    @Override public void onDestroy() {
        shutdown();
        super.onDestroy();
    }
}
