package io.github.k7767c.adzen;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.k7767c.adzen.hardened.MenuClickListener;

/**
 * 关于区：检查更新、Telegram 支持群与打赏支持入口。
 */
public final class SettingsAbout {

    /** 挂接到 Activity：把"关于"区写入其 body 容器。 */
    public static void attach(Activity activity) {
        try {
            LinearLayout root = (LinearLayout) OverlayTweaks.getFieldValue(activity, "body");
            populate(activity, root);
        } catch (Exception ex) {
            ConfigBridge.log("Settings about unavailable: " + ex);
        }
    }

    /** 填充"关于"区到给定容器；已填充过则跳过。 */
    public static void populate(Activity activity, LinearLayout root) {
        ThemeController.attach(activity, root);
        if (root.findViewWithTag("adzen_telegram_support") != null) return;

        TextView section = createLabel(activity, "关于", 14, 0xFF008577);
        section.setPadding(0, OverlayTweaks.dpToPx(activity, 12), 0, OverlayTweaks.dpToPx(activity, 6));
        root.addView(section, new LinearLayout.LayoutParams(-1, -2));

        // 检查更新（添加后隐藏）
        if (root.findViewWithTag("adzen_update_check") == null) {
            String version = "";
            try {
                String versionName = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0).versionName;
                version = UpdateCheck.stripVersionPrefix(versionName == null ? "" : versionName);
            } catch (Exception ignored) {
            }
            TextView update = createLabel(activity,
                    "检查最新版本" + (!version.isEmpty() ? "(v" + version + ")" : ""), 16, 0xFF202421);
            update.setTag("adzen_update_check");
            update.setGravity(Gravity.CENTER_VERTICAL);
            update.setMinHeight(OverlayTweaks.dpToPx(activity, 48));
            update.setPadding(0, OverlayTweaks.dpToPx(activity, 6), 0, OverlayTweaks.dpToPx(activity, 6));
            update.setContentDescription(update.getText());
            TypedValue updateBackground = new TypedValue();
            if (activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, updateBackground, true)) {
                update.setBackgroundResource(updateBackground.resourceId);
            }
            update.setOnClickListener(new MenuClickListener(activity, 5));
            root.addView(update, new LinearLayout.LayoutParams(-1, -2));
            update.setVisibility(View.GONE);
        }

        LinearLayout support = new LinearLayout(activity);
        support.setTag("adzen_telegram_support");
        support.setGravity(Gravity.CENTER_VERTICAL);
        support.setMinimumHeight(OverlayTweaks.dpToPx(activity, 64));
        support.setPadding(0, OverlayTweaks.dpToPx(activity, 10), 0, OverlayTweaks.dpToPx(activity, 10));
        support.setContentDescription("Telegram，加入 Telegram 群组获取支持");

        LinearLayout rowBody = new LinearLayout(activity);
        rowBody.setOrientation(LinearLayout.VERTICAL);
        rowBody.addView(createLabel(activity, "Telegram", 16, 0xFF202421));
        TextView supportSubtitle = createLabel(activity, "加入 Telegram 群组获取支持", 13, 0xFF686E69);
        supportSubtitle.setPadding(0, OverlayTweaks.dpToPx(activity, 4), 0, 0);
        rowBody.addView(supportSubtitle);
        support.addView(rowBody, new LinearLayout.LayoutParams(0, -2, 1));

        android.util.TypedValue supportBackground = new android.util.TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, supportBackground, true)) {
            support.setBackgroundResource(supportBackground.resourceId);
        }
        support.setOnClickListener(new MenuClickListener(activity, 2));
        root.addView(support, new LinearLayout.LayoutParams(-1, -2));
        support.setVisibility(View.GONE);

        // 打赏支持
        LinearLayout reward = new LinearLayout(activity);
        reward.setTag("adzen_reward_support");
        reward.setGravity(Gravity.CENTER_VERTICAL);
        reward.setMinimumHeight(OverlayTweaks.dpToPx(activity, 64));
        reward.setPadding(0, OverlayTweaks.dpToPx(activity, 10), 0, OverlayTweaks.dpToPx(activity, 10));
        reward.setContentDescription("打赏支持，感谢你的支持");

        LinearLayout rewardBody = new LinearLayout(activity);
        rewardBody.setOrientation(LinearLayout.VERTICAL);
        rewardBody.addView(createLabel(activity, "打赏支持", 16, 0xFF202421));
        TextView rewardSubtitle = createLabel(activity, "感谢你的支持", 13, 0xFF686E69);
        rewardSubtitle.setPadding(0, OverlayTweaks.dpToPx(activity, 4), 0, 0);
        rewardBody.addView(rewardSubtitle);
        reward.addView(rewardBody, new LinearLayout.LayoutParams(0, -2, 1));

        android.util.TypedValue rewardBackground = new android.util.TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, rewardBackground, true)) {
            reward.setBackgroundResource(rewardBackground.resourceId);
        }
        reward.setOnClickListener(new MenuClickListener(activity, 3));
        root.addView(reward, new LinearLayout.LayoutParams(-1, -2));

    }

    public static TextView createLabel(Activity activity, String text, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        return view;
    }
}
