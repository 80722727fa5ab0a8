package io.github.k7767c.adzen;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.k7767c.adzen.hardened.ActivationStatusClickListener;

import java.lang.reflect.Field;
import java.util.Arrays;

public final class ActivationStatus {
    /**
     * Always false, so isActive() rests only on the reflective check.
     */
    public static boolean selfActive() {
        return false;
    }

    public static boolean isActive() {
        if (selfActive()) {
            return true;
        }
        try {
            // Active when RulaiScope loads and its static framework field is non-null; any
            // reflection failure counts as inactive.
            Field declaredField = Class.forName("io.github.k7767c.adzen.RulaiScope").getDeclaredField("framework");
            declaredField.setAccessible(true);
            return declaredField.get(null) != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static void add(Activity activity) {
        try {
            // Needs a LinearLayout field named body on the activity; otherwise the whole row is
            // skipped and logged.
            final LinearLayout body = (LinearLayout) OverlayTweaks.getFieldValue(activity, "body");
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, 0, 0, 0);
            row.setMinimumHeight(OverlayTweaks.dpToPx(activity, 40));
            TextView label = new TextView(activity);
            label.setText("Xposed\u6a21\u5757\u6fc0\u6d3b");
            label.setTextSize(18.0F);
            label.setTextColor(-14670815);
            // Zero width with weight 1 makes the label take the spare width, pushing the checkbox
            // to the end.
            row.addView(label, new LinearLayout.LayoutParams(0, -2, 1.0f));
            final CheckBox checkBox = new CheckBox(activity);
            checkBox.setChecked(isActive());
            checkBox.setContentDescription("Xposed\u6a21\u5757\u6fc0\u6d3b\u72b6\u6001");
            row.addView(checkBox);
            ActivationStatusClickListener clickListener = new ActivationStatusClickListener(checkBox, activity);
            // Row and checkbox share one listener, so tapping either acts the same.
            row.setOnClickListener(clickListener);
            checkBox.setOnClickListener(clickListener);
            checkBox.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

                // Re-reads the activation state every second while the checkbox is attached
                public final Runnable refreshTask = new Runnable() {
                    @Override
                    public void run() {
                        if (!checkBox.isAttachedToWindow()) {
                            return;
                        }
                        checkBox.setChecked(ActivationStatus.isActive());
                        // Reposts itself; it stops when run() finds the view detached or the
                        // detach callback removes the pending post.
                        checkBox.postDelayed(this, 1000);
                    }
                };

                @Override
                public void onViewAttachedToWindow(View view) {
                    checkBox.post(refreshTask);
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    checkBox.removeCallbacks(refreshTask);
                }
            });
            body.addView(row);
        } catch (Exception e) {
            ConfigBridge.log("Activation status unavailable: " + e);
        }
    }

    public static void markXposedSeen(Context context, Uri uri) {
        // Calls from this app's own uid are ignored.
        if (context == null || uri == null || Binder.getCallingUid() == android.os.Process.myUid()) {
            return;
        }
        String lastPathSegment = uri.getLastPathSegment();
        String[] packagesForUid = context.getPackageManager().getPackagesForUid(Binder.getCallingUid());
        // The last path segment must name a package owned by the calling uid, so a caller cannot
        // record another package.
        if (lastPathSegment == null || packagesForUid == null || !Arrays.asList(packagesForUid).contains(lastPathSegment)) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("independent_v1", Context.MODE_PRIVATE);
        long elapsedRealtime = SystemClock.elapsedRealtime();
        long seenElapsed = preferences.getLong("xposed_seen_elapsed", -1);
        // elapsedRealtime restarts at boot, so the boot count is stored with it; a smaller current
        // time also catches a reboot when boot_count reads -1 both times.
        int bootCount = Settings.Global.getInt(context.getContentResolver(), "boot_count", -1);
        // Only rewrite when missing, older than 30 s or recorded in another boot
        if (seenElapsed < 0 || elapsedRealtime < seenElapsed || elapsedRealtime - seenElapsed > 30000
                || preferences.getInt("xposed_seen_boot", -2) != bootCount) {
            preferences.edit().putLong("xposed_seen_elapsed", elapsedRealtime)
                    .putInt("xposed_seen_boot", bootCount).apply();
        }
    }

    public static void query(ContentProvider contentProvider, Uri uri) {
        // Errors are swallowed so recording never fails the provider call.
        try {
            markXposedSeen(contentProvider.getContext(), uri);
        } catch (RuntimeException ignored) {
        }
    }
}
