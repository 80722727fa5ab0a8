package io.github.k7767c.adzen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Keeps the shared package catalog current after installs and removals. */
public final class AppCatalogReceiver extends BroadcastReceiver {
    /**
     * A single thread applies updates in the order broadcasts arrive, so consecutive events for
     * one package never interleave.
     */
    private static final ExecutorService WORKER =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "package-catalog");
                thread.setDaemon(true);
                return thread;
            });

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs for every received intent, before the action filter below.
        WhitelistCleanup.event(context, intent);
        String action = intent.getAction();
        boolean removed = Intent.ACTION_PACKAGE_REMOVED.equals(action)
                || Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action);
        if (!removed
                && !Intent.ACTION_PACKAGE_ADDED.equals(action)
                && !Intent.ACTION_PACKAGE_REPLACED.equals(action)
                && !Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
            return;
        }
        // An upgrade first sends a removal with EXTRA_REPLACING. Skipping it keeps the row, and
        // the following REPLACED event refreshes it.
        if (removed && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return;
        String packageName = intent.getData() == null
                ? null : intent.getData().getSchemeSpecificPart();
        if (packageName == null || packageName.isEmpty()) return;
        Context appContext = context.getApplicationContext();
        // goAsync keeps the broadcast pending while the update runs off the main thread. It must
        // be finished exactly once, which is why finish() sits in the finally block.
        PendingResult result = goAsync();
        WORKER.execute(() -> {
            try {
                AppCatalog.update(appContext, packageName, removed);
            } catch (RuntimeException ignored) {
                // The pending result is finished below in every case.
            } finally {
                if (result != null) result.finish();
            }
        });
    }

    static IntentFilter filter() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {
                Intent.ACTION_PACKAGE_ADDED,
                Intent.ACTION_PACKAGE_REMOVED,
                Intent.ACTION_PACKAGE_REPLACED,
                Intent.ACTION_PACKAGE_CHANGED
        }) filter.addAction(action);
        // Package broadcasts carry a package: data URI, so without this scheme the filter matches
        // none of them.
        filter.addDataScheme("package");
        return filter;
    }
}
