package io.github.k7767c.adzen;

import android.app.Activity;
import android.app.Dialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.k7767c.adzen.hardened.HelpDialogClickListener;
import io.github.k7767c.adzen.hardened.MenuClickListener;

public final class GlobalMenu {
    /**
     * The tag "drawer_" + title lets the row be found by its title. The icon is hidden from
     * accessibility because the row's content description already carries the title.
     */
    public static void addMenuItem(Activity activity, LinearLayout root, Dialog dialog,
                                   String title, int icon, int mode, boolean current) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(OverlayTweaks.dpToPx(activity, 16), 0,
                OverlayTweaks.dpToPx(activity, 16), 0);
        row.setMinimumHeight(OverlayTweaks.dpToPx(activity, 48));
        row.setContentDescription(title);
        row.setTag("drawer_".concat(title));
        if (current) {
            row.setBackgroundColor(0xFFE0E0E0);
        }
        ImageView image = new ImageView(activity);
        image.setImageResource(icon);
        image.setColorFilter(current ? 0xFF008577 : 0xFF686E69);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(image, new LinearLayout.LayoutParams(
                OverlayTweaks.dpToPx(activity, 24),
                OverlayTweaks.dpToPx(activity, 24)));
        TextView text = new TextView(activity);
        text.setText(title);
        text.setTextSize(16);
        text.setTextColor(current ? 0xFF008577 : 0xFF686E69);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = OverlayTweaks.dpToPx(activity, 28);
        row.addView(text, params);
        row.setOnClickListener(new HelpDialogClickListener(dialog, mode, activity));
        root.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Reads the activity's "heading" and "selected" fields by reflection. A missing field, a
     * failed cast or a null (including unboxing a null Integer) is logged, and the header is left
     * as it was.
     */
    public static void apply(Activity activity) {
        ToolbarStyle.apply(activity);
        try {
            TextView heading = (TextView) OverlayTweaks.getFieldValue(activity, "heading");
            LinearLayout head = (LinearLayout) heading.getParent();
            int mode = (Integer) OverlayTweaks.getFieldValue(activity, "selected");
            if (mode >= 0 && mode <= 2) {
                // The tag check keeps repeated calls from adding a second menu button.
                if (head.findViewWithTag("adzen_main_menu") == null) {
                    TextView button = new TextView(activity);
                    button.setTag("adzen_main_menu");
                    button.setText("\u2630");
                    button.setTextSize(24);
                    button.setTextColor(0xFF202421);
                    button.setGravity(Gravity.CENTER);
                    button.setContentDescription("主菜单");
                    TypedValue pressed = new TypedValue();
                    // The borderless press background is used only if the theme resolves it;
                    // otherwise the button has no background.
                    if (activity.getTheme().resolveAttribute(
                            android.R.attr.selectableItemBackgroundBorderless, pressed, true)) {
                        button.setBackgroundResource(pressed.resourceId);
                    }
                    button.setOnClickListener(new MenuClickListener(activity, 1));
                    head.addView(button, 0, new LinearLayout.LayoutParams(
                            OverlayTweaks.dpToPx(activity, 48),
                            ViewGroup.LayoutParams.MATCH_PARENT));
                }
                head.findViewWithTag("adzen_main_menu").setVisibility(View.VISIBLE);
                heading.setPadding(0, 0, 0, 0);
            } else {
                View button = head.findViewWithTag("adzen_main_menu");
                if (button != null) {
                    button.setVisibility(View.GONE);
                }
                // Mode 3 has no menu button, so the heading is indented 16 dp; other modes get no
                // indent.
                heading.setPadding(mode == 3 ? OverlayTweaks.dpToPx(activity, 16) : 0,
                        0, 0, 0);
            }
        } catch (Exception exception) {
            ConfigBridge.log("Main menu unavailable: " + exception);
        }
    }
}
