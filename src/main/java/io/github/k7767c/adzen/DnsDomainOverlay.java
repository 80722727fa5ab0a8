/*
 * Shows the most recent DNS lookup, and whether it was blocked, in a small non-touchable overlay
 * at the top end of the screen. All window changes run on the main thread. sync adds or removes
 * the window, domain stores the latest text and schedules a throttled render, and close stops
 * further work and removes the window. latest and closed are volatile, so writes from the threads
 * calling domain or close are seen on the main thread.
 */
package io.github.k7767c.adzen;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

final class DnsDomainOverlay {
    private final Context context;
    private final WindowManager windows;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile String latest = "沙僧 DNS\n等待 DNS 请求";
    private final Runnable render = () -> {
        TextView current = this.view;
        if (current != null) current.setText(latest);
    };
    private TextView view;
    private volatile boolean closed;

    DnsDomainOverlay(Context context) {
        this.context = context;
        this.windows = context.getSystemService(WindowManager.class);
    }

    void sync(boolean enabled) {
        main.post(() -> {
            if (closed) return;
            // Turning the overlay off or losing the draw-over-apps permission removes the window;
            // a window already shown is left as it is.
            if (!enabled || !Settings.canDrawOverlays(context)) {
                remove();
                return;
            }
            if (view != null) return;
            TextView text = new TextView(context);
            text.setText(latest);
            text.setTextSize(12);
            text.setTextColor(0xFF202421);
            text.setBackgroundColor(0xFFFFFFFF);
            text.setPadding(dp(10), dp(7), dp(10), dp(7));
            text.setMaxWidth(dp(260));
            text.setMaxLines(4);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.END;
            params.x = dp(8);
            params.y = dp(120);
            params.alpha = 0.75f;
            try {
                windows.addView(text, params);
                view = text;
            } catch (RuntimeException e) {
                // If adding the window fails, the saved dns_overlay setting is switched off.
                new LocalData(context).setFlag("dns_overlay", false);
            }
        });
    }

    void domain(String domain, boolean blocked) {
        if (closed) return;
        latest = "沙僧 DNS · " + (blocked ? "已拦截" : "放行") + "\n" + domain;
        // At most one render is pending at a time: domains arriving within 100 ms overwrite
        // latest, and only the last one is drawn.
        if (!main.hasCallbacks(render)) main.postDelayed(render, 100);
    }

    void close() {
        closed = true;
        // Drops a pending render and any queued sync before the removal is queued; closed stops a
        // sync that is already running from adding a window.
        main.removeCallbacksAndMessages(null);
        main.post(this::remove);
    }

    private void remove() {
        TextView current = view;
        if (current == null) return;
        try {
            windows.removeView(current);
        } catch (RuntimeException ignored) {
        }
        view = null;
    }

    private int dp(int value) {
        // With a density of 2.75, dp(10) is 27.5, which rounds to 28 pixels.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
