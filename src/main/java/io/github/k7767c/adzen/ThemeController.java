package io.github.k7767c.adzen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.k7767c.adzen.hardened.MenuClickListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Light, dark or system theme. The mode is kept in the app's preferences; views built with the
 * light palette are mapped to the dark one when the theme is dark.
 */
public final class ThemeController {
    public static final String[] MODE_KEYS = {"system", "light", "dark"};
    public static final String[] MODE_LABELS = {"跟随系统", "浅色", "深色"};
    /** Whether each activity was built dark, so refresh only rebuilds it when that changes. */
    private static final Map<Activity, Boolean> PREPARED = new WeakHashMap<>();
    /** The system night state from the latest configuration change; null until one arrives. */
    private static volatile Boolean systemNight;

    private ThemeController() {
    }

    public static String mode(Context context) {
        return context.getSharedPreferences("independent_v1", Context.MODE_PRIVATE).getString("theme_mode", "system");
    }

    /** Saves the mode and rebuilds the activity if it now needs the other theme. */
    public static void setMode(Activity activity, String mode) {
        activity.getSharedPreferences("independent_v1", Context.MODE_PRIVATE).edit()
                .putString("theme_mode", mode).apply();
        refresh(activity);
    }

    public static boolean isDark(Context context) {
        String mode = mode(context);
        if (!"system".equals(mode)) return "dark".equals(mode);
        Boolean night = systemNight;
        return night != null ? night : (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Called before onCreate: the activity's own configuration is current again. */
    public static void prepare(Activity activity) {
        systemNight = null;
        boolean dark = isDark(activity);
        PREPARED.put(activity, dark);
        activity.setTheme(dark ? android.R.style.Theme_Material_NoActionBar
                : android.R.style.Theme_Material_Light_NoActionBar);
    }

    public static void configuration(Configuration configuration) {
        systemNight = (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static void refresh(Activity activity) {
        Boolean dark = PREPARED.get(activity);
        if (dark != null && dark != isDark(activity)) activity.recreate();
    }

    public static void textColor(TextView view, int color) {
        view.setTextColor(ThemePalette.color(color, isDark(view.getContext())));
    }

    public static void backgroundColor(View view, int color) {
        view.setBackgroundColor(ThemePalette.color(color, isDark(view.getContext())));
    }

    /** Maps this view's palette text and background colours; mapped colours stay as they are. */
    public static void applySingle(View view) {
        boolean dark = isDark(view.getContext());
        if (!dark) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            int color = text.getCurrentTextColor(), mapped = ThemePalette.color(color, true);
            if (mapped != color) text.setTextColor(mapped);
        }
        background(view.getBackground());
    }

    private static void background(Drawable drawable) {
        if (drawable instanceof ColorDrawable) {
            ColorDrawable plain = (ColorDrawable) drawable;
            plain.setColor(ThemePalette.color(plain.getColor(), true));
        } else if (drawable instanceof GradientDrawable) {
            GradientDrawable shape = (GradientDrawable) drawable;
            ColorStateList fill = shape.getColor();
            if (fill != null) shape.setColor(ThemePalette.color(fill.getDefaultColor(), true));
        } else if (drawable instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) drawable;
            for (int index = 0; index < layers.getNumberOfLayers(); index++) background(layers.getDrawable(index));
        }
    }

    /** Shows the dialog at once and then maps the colours of its views. */
    public static void show(Dialog dialog) {
        dialog.show();
        if (dialog.getWindow() == null) return;
        for (View view : OverlayTweaks.views(Collections.singletonList(dialog.getWindow().getDecorView())))
            applySingle(view);
    }

    public static AlertDialog show(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        show(dialog);
        return dialog;
    }

    /** The 主题 row of the settings page, added once; it opens the theme picker. */
    public static void attach(Activity activity, LinearLayout root) {
        if (root.findViewWithTag("adzen_theme") != null) return;
        LinearLayout row = new LinearLayout(activity);
        row.setTag("adzen_theme");
        row.setOrientation(LinearLayout.VERTICAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(OverlayTweaks.dpToPx(activity, 64));
        row.setPadding(0, OverlayTweaks.dpToPx(activity, 10), 0, OverlayTweaks.dpToPx(activity, 10));
        int current = Arrays.asList(MODE_KEYS).indexOf(mode(activity));
        String label = MODE_LABELS[Math.max(current, 0)];
        row.setContentDescription("主题，" + label);
        TextView title = SettingsAbout.createLabel(activity, "主题", 16, 0xFF202421);
        TextView value = SettingsAbout.createLabel(activity, label, 13, 0xFF686E69);
        value.setPadding(0, OverlayTweaks.dpToPx(activity, 4), 0, 0);
        row.addView(title);
        row.addView(value);
        TypedValue pressed = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, pressed, true))
            row.setBackgroundResource(pressed.resourceId);
        row.setOnClickListener(new MenuClickListener(activity, 4));
        root.addView(row, new LinearLayout.LayoutParams(-1, -2));
        applySingle(title);
        applySingle(value);
    }

    /** An AlertDialog.Builder whose show() goes through {@link #show(Dialog)}. */
    public static final class Builder extends AlertDialog.Builder {
        public Builder(Activity activity) {
            super(activity);
        }

        @Override
        public AlertDialog show() {
            AlertDialog dialog = create();
            ThemeController.show(dialog);
            return dialog;
        }
    }
}
