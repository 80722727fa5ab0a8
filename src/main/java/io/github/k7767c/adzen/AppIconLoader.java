package io.github.k7767c.adzen;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Coalesces PackageManager work for a whole list viewport. */
final class AppIconLoader {
    /**
     * Two shared daemon threads perform all PackageManager reads for every loader instance.
     */
    private static final Executor WORK = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "app-icons");
        thread.setDaemon(true);
        return thread;
    });
    private static AppIconLoader shared;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Executor work;
    private final Reader reader;
    /**
     * Default LruCache sizing counts entries, so at most 128 packages are kept.
     */
    private final LruCache<String, Cached> cache = new LruCache<>(128);
    private final Map<String, List<Waiting>> pending = new HashMap<>();
    /**
     * Holds the latest token per view. A rebound view gets a new token, so results for its
     * previous request are dropped. Weak keys let views be collected.
     */
    private final Map<View, Object> tokens = new WeakHashMap<>();

    static synchronized AppIconLoader get(Context context) {
        Context app = context.getApplicationContext();
        // A new loader, with an empty cache, is created whenever the application context differs.
        if (shared == null || shared.context != app) {
            shared = new AppIconLoader(app, WORK, packageName -> {
                try {
                    ApplicationInfo info = app.getPackageManager()
                            .getApplicationInfo(packageName, 0);
                    Drawable icon = info.loadIcon(app.getPackageManager());
                    // The ConstantState is kept instead of the Drawable, so each view gets its own
                    // drawable instance.
                    return new Info(info.loadLabel(app.getPackageManager()).toString(),
                            icon == null ? null : icon.getConstantState());
                } catch (RuntimeException | PackageManager.NameNotFoundException missing) {
                    // Unreadable or unknown packages show the package name and keep the
                    // placeholder icon.
                    return new Info(packageName, null);
                }
            });
        }
        return shared;
    }

    AppIconLoader(Context context, Executor work, Reader reader) {
        this.context = context.getApplicationContext();
        this.work = work;
        this.reader = reader;
    }

    void bind(ImageView view, String packageName) {
        view.setImageResource(android.R.drawable.sym_def_app_icon);
        bind(view, packageName, true);
    }

    void bindLabel(TextView view, String label) {
        view.setText(label);
        bind(view, label, false);
    }

    private void bind(View view, String packageName, boolean icon) {
        Object token = new Object();
        tokens.put(view, token);
        Waiting waiting = new Waiting(new WeakReference<>(view), token, icon);
        Cached cached = cache.get(packageName);
        // Entries are reused for 60 seconds (60_000 ms of elapsedRealtime), unaffected by
        // wall-clock changes.
        if (cached != null && SystemClock.elapsedRealtime() - cached.at < 60_000L) {
            deliver(waiting, cached.info);
            return;
        }
        // Only the first request for a key schedules a read. Later requests join its waiter list
        // until the result is posted.
        synchronized (pending) {
            List<Waiting> waiters = pending.get(packageName);
            if (waiters != null) {
                waiters.add(waiting);
                return;
            }
            pending.put(packageName, new ArrayList<>(List.of(waiting)));
        }
        work.execute(() -> {
            Info read;
            try {
                read = reader.read(packageName);
            } catch (RuntimeException unreadable) {
                read = new Info(packageName, null);
            }
            // The cache is filled before the waiter list is removed. A bind arriving in between
            // either joins the list or hits the cache, so it never starts a second read.
            cache.put(packageName, new Cached(read, SystemClock.elapsedRealtime()));
            List<Waiting> waiters;
            synchronized (pending) {
                waiters = pending.remove(packageName);
            }
            Info result = read;
            main.post(() -> {
                if (waiters == null) return;
                for (Waiting waiter : waiters) deliver(waiter, result);
            });
        });
    }

    private void deliver(Waiting waiting, Info info) {
        View view = waiting.view.get();
        // Drops the result if the view was collected or rebound since this request.
        if (view == null || tokens.get(view) != waiting.token) return;
        if (waiting.icon) {
            // A null icon leaves whatever the view already shows.
            if (info.icon != null) ((ImageView) view).setImageDrawable(
                    info.icon.newDrawable(context.getResources()));
        } else {
            ((TextView) view).setText(info.label);
        }
    }

    interface Reader { Info read(String packageName); }

    record Info(String label, Drawable.ConstantState icon) {}

    private record Cached(Info info, long at) {}

    private record Waiting(WeakReference<View> view, Object token, boolean icon) {}
}
