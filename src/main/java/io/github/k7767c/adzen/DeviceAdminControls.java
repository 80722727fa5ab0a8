/*
 * Adds a device administrator row to the top of a screen's "body" view group, or refreshes its
 * status text when the row is already there. The row is found again through its
 * "device_admin_entry" tag, so attach can run repeatedly without stacking rows. Its status line is
 * tagged "device_admin_status" and filled by adminStatus. Taps go to MenuClickListener, and any
 * failure to build the row is only logged.
 */
package io.github.k7767c.adzen;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.k7767c.adzen.hardened.MenuClickListener;

public final class DeviceAdminControls {
    public static void attach(Activity activity) {
        try {
            // The container is read by reflection from a field named "body"; a missing field or a
            // value that is not a ViewGroup ends in the catch.
            ViewGroup body = (ViewGroup) OverlayTweaks.getFieldValue(activity, "body");
            View existing = body.findViewWithTag("device_admin_entry");
            // When the row already exists, only the status text is refreshed, so the active state
            // stays current each time attach runs.
            if (existing != null) {
                TextView status = existing.findViewWithTag("device_admin_status");
                if (status != null) {
                    status.setText(adminStatus(activity));
                }
                return;
            }

            LinearLayout row = new LinearLayout(activity);
            row.setTag("device_admin_entry");
            row.setContentDescription("设备管理器");
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBaselineAligned(false);
            row.setPadding(0, OverlayTweaks.dpToPx(activity, 4), 0, OverlayTweaks.dpToPx(activity, 4));
            row.setMinimumHeight(OverlayTweaks.dpToPx(activity, 48));
            LinearLayout text = new LinearLayout(activity);
            text.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(activity);
            title.setText("设备管理器");
            title.setTextSize(16);
            title.setTextColor(0xFF202421);
            text.addView(title);
            TextView status = new TextView(activity);
            status.setTag("device_admin_status");
            status.setText(adminStatus(activity));
            status.setTextSize(13);
            status.setTextColor(0xFF686E69);
            status.setPadding(0, OverlayTweaks.dpToPx(activity, 2), 0, 0);
            text.addView(status);
            // A width of 0 with weight 1 makes the text column take all the space left after the
            // fixed-width arrow.
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView arrow = new TextView(activity);
            arrow.setText("›");
            row.addView(arrow, new LinearLayout.LayoutParams(
                    OverlayTweaks.dpToPx(activity, 28), OverlayTweaks.dpToPx(activity, 48)));
            row.setOnClickListener(new MenuClickListener(activity, 0));
            // Index 0 puts the row above everything already in body.
            body.addView(row, 0, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } catch (Exception e) {
            // Only the exception's class name is logged.
            ConfigBridge.log("Device administrator entry unavailable: "
                    + e.getClass().getSimpleName());
        }
    }

    private static String adminStatus(Activity activity) {
        try {
            DevicePolicyManager policy =
                    activity.getSystemService(DevicePolicyManager.class);
            // Active is reported only when the policy service exists and AdzenDeviceAdmin is an
            // active admin; any RuntimeException from the lookup counts as inactive.
            return policy != null && policy.isAdminActive(
                    new ComponentName(activity, AdzenDeviceAdmin.class))
                            ? "已激活，点按前往系统管理"
                            : "未激活，点按前往系统授权";
        } catch (RuntimeException ignored) {
            return "未激活，点按前往系统授权";
        }
    }
}
