/*
 * Schedules app-catalog snapshots on a single background thread and throttles them, offers a
 * direct AppCatalog.refresh pass-through, and tells Xposed modules apart from other apps by their
 * metadata or APK contents.
 */
package io.github.k7767c.adzen;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipFile;

final class LspModuleWhitelist {
    /**
     * A single daemon thread runs snapshots one at a time, and it does not keep the process alive.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "lsp-whitelist"); thread.setDaemon(true); return thread;
    });
    private static long lastScan; private static boolean pending;

    // Snapshots the app catalog in the background, at most once every 30 seconds.
    static synchronized void refresh(Context context) {
        long now = SystemClock.elapsedRealtime();
        // A lastScan of 0 means no scan has finished yet. The window is counted from when the last
        // snapshot completed: if it finished at 100000 ms and now is 120000 ms, 20000 < 30000, so
        // the call is skipped. The pending flag also stops a second snapshot from being queued
        // while one is in progress.
        if (pending || lastScan != 0 && now - lastScan < 30_000L) return;
        pending = true; Context app = context.getApplicationContext();
        // pending is cleared in finally, so a snapshot that throws still ends the block. Otherwise
        // every later refresh would return early for good.
        WORKER.execute(() -> { try { AppCatalog.snapshot(app); } finally { synchronized (LspModuleWhitelist.class) {
            pending = false; lastScan = SystemClock.elapsedRealtime(); } } });
    }

    static void scan(Context context) { AppCatalog.refresh(context); }

    // An app is a module if its metadata declares "xposedmodule" or its APK carries a module descriptor.
    static boolean isModule(ApplicationInfo app) {
        if (app.metaData != null) {
            Object value = app.metaData.get("xposedmodule");
            // Accepts Boolean true or any value whose string form is "true" in any letter case,
            // such as the String "TRUE".
            if (Boolean.TRUE.equals(value) || "true".equalsIgnoreCase(String.valueOf(value)))
                return true;
        }
        if (app.sourceDir == null || app.sourceDir.isEmpty()) return false;
        // An APK that cannot be opened or read counts as not a module.
        try (ZipFile zip = new ZipFile(app.sourceDir)) {
            return zip.getEntry("META-INF/xposed/java_init.list") != null
                    || zip.getEntry("META-INF/xposed/native_init.list") != null;
        } catch (IOException | SecurityException ignored) { return false; }
    }
}
