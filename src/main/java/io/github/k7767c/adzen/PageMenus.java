/*
 * Tidies the statistics and the overflow menu. clearStatistics resets the counters in the
 * "independent_v1" preferences, and confirmStatistics asks first through a themed dialog whose
 * positive button uses SettingsDialogListener with code 0. logsOnly hides three fixed titles on
 * every page. On pages 11 and 15 it leaves only the log-clearing entry, renames it, and on page 15
 * adds one if none exists.
 */
package io.github.k7767c.adzen;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;

import io.github.k7767c.adzen.hardened.MenuActionListener;
import io.github.k7767c.adzen.hardened.SettingsDialogListener;

import java.time.LocalDate;

public final class PageMenus {
    public static void clearStatistics(Context context) {
        // Removes the history keys, zeroes the three counters and stamps "day" with today's ISO
        // date. Keys not named here, such as rules and settings, are left as they are. apply
        // writes the changes asynchronously.
        context.getSharedPreferences("independent_v1", Context.MODE_PRIVATE).edit()
                .remove("history").remove("latest_click")
                .putString("day", LocalDate.now().toString())
                .putLong("daily", 0L).putLong("total", 0L).putLong("automatic", 0L).apply();
    }

    public static void confirmStatistics(Activity activity) {
        new ThemeController.Builder(activity).setTitle("清理统计与日志").setMessage("清空全部跳过日志、最近点击详情，并将今日、累计和自动识别次数清零？规则和设置保留。")
                .setNegativeButton("取消", null).setPositiveButton("清理", new SettingsDialogListener(activity, 0)).show();
    }

    public static void logsOnly(Activity activity, PopupMenu menu) {
        try {
            int page = (int) OverlayTweaks.getFieldValue(activity, "selected");
            Menu items = menu.getMenu();
            for (int index = 0; index < items.size(); index++) {
                String title = items.getItem(index).getTitle().toString();
                if (title.equals("自动跳过诊断") || title.equals("使用说明") || title.equals("Adzen使用说明")) items.getItem(index).setVisible(false);
            }
            // Two title spellings are accepted and both end up with the same title, so the check
            // is repeatable.
            if (page == 11 || page == 15) {
                Menu actions = menu.getMenu();
                boolean found = false;
                for (int index = 0; index < actions.size(); index++) {
                    MenuItem action = actions.getItem(index);
                    String title = action.getTitle().toString();
                    boolean logActionVisible = title.equals("清理日志") || title.equals("清除日志");
                    action.setVisible(logActionVisible);
                    if (logActionVisible) { action.setTitle("清除日志"); found = true; }
                }
                // Only page 15 gets a new entry, so on page 11 with no match every item stays
                // hidden.
                if (!found && page == 15) actions.add("清除日志").setOnMenuItemClickListener(new MenuActionListener(activity, 0));
            }
        } catch (Exception error) { ConfigBridge.log("Log menu unavailable: " + error); }
    }
}
