package io.github.k7767c.adzen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;

/** Compact sizing and theme colours for a page once it is built. */
final class CompactPages {
    private CompactPages() {
    }

    static int dp(View view, int value) {
        return Math.round(value * view.getResources().getDisplayMetrics().density);
    }

    /** Restyles the page body; views that other parts added with light colours get the theme's. */
    static void apply(Activity activity) {
        try {
            ViewGroup body = (ViewGroup) OverlayTweaks.getFieldValue(activity, "body");
            int selected = (int) OverlayTweaks.getFieldValue(activity, "selected");
            GeneralSettingsStyle.applySettings(body, selected);
            if (selected == 7) GeneralSettingsStyle.generalPage(activity, body);
            for (View view : OverlayTweaks.views(Collections.singletonList(body))) ThemeController.applySingle(view);
        } catch (Exception error) {
            ConfigBridge.log("Compact page unavailable: " + error);
        }
    }

    /** The app list rebuilds its rows after the page was styled, so they are sized again. */
    static void appRows(BajieAppListPage page) {
        GeneralSettingsStyle.applyCompactSizing(page);
    }
}
