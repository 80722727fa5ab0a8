/*
 * Builds the overflow menu for a rules page, reading the Activity's fields through OverlayTweaks.
 * showIfRoot returns false when the "selected" field isn't 13, leaving the press to the caller.
 * Otherwise it shows a PopupMenu with a sync item, plus a clear-all item when a RulaiRulesPage
 * child of "body" exposes a clear Runnable. showMore makes the "more" view visible.
 */
package io.github.k7767c.adzen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import io.github.k7767c.adzen.hardened.MenuActionListener;

public final class RulaiPageMenu {
    public static boolean showIfRoot(Activity activity, View anchor) {
        try {
            if (((Integer) OverlayTweaks.getFieldValue(activity, "selected")).intValue() != 13) return false;
            ViewGroup body = (ViewGroup) OverlayTweaks.getFieldValue(activity, "body");
            Runnable clear = null;
            // Only the first RulaiRulesPage child is used; without one, clear stays null.
            for (int index = 0; index < body.getChildCount(); index += 1) {
                if (body.getChildAt(index).getClass().getSimpleName().equals("RulaiRulesPage")) {
                    clear = (Runnable) OverlayTweaks.getFieldValue(body.getChildAt(index), "clear");
                    break;
                }
            }
            PopupMenu menu = new PopupMenu(activity, anchor);
            menu.getMenu().add(0, 703, 0, "同步规则到Xposed")
                    .setOnMenuItemClickListener(new MenuActionListener(activity, 1));
            // The clear-all item is added only when the page's Runnable was found, and
            // MenuActionListener receives that Runnable directly.
            if (clear != null) menu.getMenu().add(0, 702, 1, "清空所有规则")
                    .setOnMenuItemClickListener(new MenuActionListener(clear, 2));
            menu.show();
            return true;
        } catch (Exception error) {
            ConfigBridge.log("Rulai menu failed: " + error);
            // Any reflection failure still returns true, so the press counts as handled and only a
            // log line results.
            return true;
        }
    }

    public static void showMore(Activity activity) {
        try {
            ((View) OverlayTweaks.getFieldValue(activity, "more")).setVisibility(View.VISIBLE);
        } catch (Exception error) {
            // A missing or wrong "more" field is logged and otherwise ignored.
            ConfigBridge.log("Rulai menu unavailable: " + error);
        }
    }
}
