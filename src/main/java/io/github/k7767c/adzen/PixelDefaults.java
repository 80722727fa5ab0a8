/*
 * Lets activities control the pixel keep-alive preference stored in "independent_v1".
 * ensureKeepAlive calls PixelKeepAlive.apply by reflection and logs only the exception type if
 * that fails. resume writes a default of true, then schedules a one-time hint when the feature is
 * on but overlay permission is missing. toggle switches the stored flag and either applies it at
 * once or opens the permission dialog.
 */
package io.github.k7767c.adzen;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import io.github.k7767c.adzen.hardened.HintOrSyncTask;
import io.github.k7767c.adzen.hardened.SettingsDialogListener;

import java.lang.reflect.Method;

public final class PixelDefaults {
    public static void ensureKeepAlive(Context context) {
        try {
            Method method = Class.forName("io.github.k7767c.adzen.PixelKeepAlive")
                    .getDeclaredMethod("apply", Context.class);
            method.setAccessible(true);
            method.invoke(null, context);
        } catch (Exception error) { ConfigBridge.log("Pixel overlay unavailable: " + error.getClass().getSimpleName()); }
    }

    public static void showKeepAliveDialog(Activity activity) {
        new ThemeController.Builder(activity).setTitle("1像素view保活").setMessage("此功能默认开启，需要允许显示悬浮窗。授权返回后会自动启用，不影响触摸操作。")
                .setPositiveButton("前往授权", new SettingsDialogListener(activity, 1)).setNeutralButton("稍后", null)
                .setNegativeButton("关闭此功能", new SettingsDialogListener(activity, 2)).show();
    }

    public static void resume(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences("independent_v1", Context.MODE_PRIVATE);
        // Writing the default explicitly means later reads see true even where a different default
        // value is given.
        if (!preferences.contains("pixel_keep_alive")) preferences.edit().putBoolean("pixel_keep_alive", true).apply();
        // The hint is scheduled only when the feature is enabled, overlay permission is missing
        // and the hint has not been shown yet. The 300 ms delay runs it on the main thread after
        // the resume finishes.
        if (!preferences.getBoolean("pixel_keep_alive", true) || Settings.canDrawOverlays(activity)
                || preferences.getBoolean("pixel_default_hint_shown", false)) return;
        new Handler(Looper.getMainLooper()).postDelayed(new HintOrSyncTask(activity, preferences, 0), 300L);
    }

    public static void toggle(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences("independent_v1", Context.MODE_PRIVATE);
        // "Off" is chosen only when the feature is both enabled and permitted. Enabled without
        // permission falls into the else branch, keeps true and shows the permission dialog again.
        if (preferences.getBoolean("pixel_keep_alive", true) && Settings.canDrawOverlays(activity)) {
            preferences.edit().putBoolean("pixel_keep_alive", false).apply(); ensureKeepAlive(activity);
        } else {
            preferences.edit().putBoolean("pixel_keep_alive", true).apply();
            if (Settings.canDrawOverlays(activity)) ensureKeepAlive(activity); else showKeepAliveDialog(activity);
        }
    }
}
