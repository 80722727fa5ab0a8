/*
 * Keeps a 1x1, almost transparent overlay window on screen while the stored flag is on and overlay
 * permission is granted. All window changes run on the main thread; apply reposts itself from any
 * other thread. Static state holds the added view (non-null means active), the WindowManager and
 * the owning application context. It also holds that context's preferences, whose change listener
 * calls apply again whenever the flag key changes.
 */
package io.github.k7767c.adzen;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

final class PixelKeepAlive {
    static final String KEY = "pixel_keep_alive";
    private static View pixel;
    private static WindowManager windows;
    private static Context owner;
    private static SharedPreferences preferences;

    private PixelKeepAlive() {}

    static boolean enabled(Context context) {
        return new LocalData(context).flag(KEY, true);
    }

    static boolean active() {
        return pixel != null;
    }

    /**
     * Enabling without overlay permission is refused with false and nothing is stored. Otherwise
     * it returns the flag as read back after apply.
     */
    static boolean setEnabled(Context context, boolean value) {
        if (value && !Settings.canDrawOverlays(context)) return false;
        new LocalData(context).setFlag(KEY, value);
        apply(context);
        return enabled(context);
    }

    static void apply(Context context) {
        Context app = context.getApplicationContext();
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Reposts with the application context so the queued call does not hold the caller's
            // context.
            new Handler(Looper.getMainLooper()).post(() -> apply(app)); return;
        }
        // When the application context differs from the stored one, the old overlay is removed and
        // the listener moves to the new preferences, so only one store is watched.
        if (owner != app) {
            remove();
            if (preferences != null) preferences.unregisterOnSharedPreferenceChangeListener(changed);
            owner = app; preferences = new LocalData(app).preferences();
            preferences.registerOnSharedPreferenceChangeListener(changed);
        }
        if (!enabled(app) || !Settings.canDrawOverlays(app)) {
            remove(); if (enabled(app)) new LocalData(app); return;
        }
        // Repeated calls are harmless: once the view is added, apply does nothing more.
        if (pixel != null) return;
        // Nearly transparent 1x1 overlay that ignores touches and focus
        View view = new View(app);
        // Colour 0x01000000 is black with alpha 1 out of 255. Accessibility services are told to
        // ignore the view and its children.
        view.setBackgroundColor(0x01000000); view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, 1,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START; params.x = 0; params.y = 0;
        params.setTitle("Adzen · 1像素view保活");
        windows = app.getSystemService(WindowManager.class);
        // pixel is set only after addView succeeds, so a failed add leaves active() false and the
        // next apply tries again.
        try { windows.addView(view, params); pixel = view; }
        catch (RuntimeException error) { new LocalData(app); }
    }

    private static void remove() {
        if (pixel == null) return;
        // Removal errors are ignored and the reference is cleared anyway, so remove never throws
        // and never runs twice for one view.
        try { windows.removeViewImmediate(pixel); } catch (RuntimeException ignored) {}
        pixel = null;
    }

    /**
     * Kept in a static field because SharedPreferences holds its listeners only weakly.
     */
    private static final SharedPreferences.OnSharedPreferenceChangeListener changed =
            (store, key) -> { if (KEY.equals(key) && owner != null) apply(owner); };
}
