/*
 * Builds, in code, a settings page for keeping the app running in the background. It holds a
 * hide-from-recents switch, a clickable accessibility status, a foreground-service switch, a
 * warning text, a battery-optimization button and shortcuts to system screens. Each switch passes
 * its new state to a callback supplied by the caller and then calls refresh(). refresh() rereads
 * the stored flags, service connection, keep-alive state, notification permission, saved error and
 * battery exemption, and rewrites every changing view. The refreshing flag stops the setChecked
 * calls inside refresh() from firing those callbacks again. System screens are opened through
 * open(), which tries intents in order and shows a toast if none starts.
 */
package io.github.k7767c.adzen;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.function.Consumer;

final class BackgroundKeepAlivePage extends LinearLayout {
    private static final int GREEN = 0xff008577;
    private static final int RED = 0xffa94442;
    private static final int INK = 0xff202421;
    private static final int GRAY = 0xff686e69;

    private final Activity activity;
    private final LocalData data;
    private final Switch hidden;
    private final Switch foreground;
    private final TextView service;
    private final TextView warning;
    private final Button battery;
    /**
     * This is true only while refresh() runs. The switch listeners check it to ignore changes made
     * by code.
     */
    private boolean refreshing;

    BackgroundKeepAlivePage(Activity activity, LocalData data, Consumer<Boolean> hideRecents,
                            Consumer<Boolean> keepForeground) {
        // Views are added in construction order, so that order is the on-screen order. The status,
        // warning and battery views start empty and are filled by the refresh() at the end.
        super(activity);
        this.activity = activity;
        this.data = data;
        setOrientation(VERTICAL);
        setPadding(0, dp(24), 0, dp(16));
        hidden = toggle("后台隐藏", hideRecents);
        label("在「最近任务」隐藏卡片", 15, GRAY);
        label("开启后可从桌面图标重新打开Adzen。隐藏卡片不会关闭无障碍服务，也不能替代后台保活设置。", 14, GRAY);

        LinearLayout serviceRow = new LinearLayout(activity);
        serviceRow.setGravity(Gravity.CENTER_VERTICAL);
        serviceRow.setPadding(0, dp(28), 0, dp(12));
        serviceRow.addView(text("后台保活", 22, INK), new LayoutParams(0,
                LayoutParams.WRAP_CONTENT, 1));
        service = text("", 14, RED);
        service.setGravity(Gravity.END);
        service.setMinHeight(dp(48));
        service.setContentDescription("打开无障碍服务设置");
        service.setOnClickListener(view -> open(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)));
        serviceRow.addView(service);
        addView(serviceRow);
        divider();

        foreground = toggle("前台常驻（常驻一条通知，降低被系统清理的概率）", keepForeground);
        warning = label("", 14, RED);
        // The button acts only when the app is not yet exempt. It first tries the direct request
        // screen for this package, then falls back to the general optimization list.
        battery = button("", () -> {
            if (!ignoringBattery()) {
                open(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + activity.getPackageName())),
                        new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            }
        });
        button("打开自启动 / 省电策略", this::openAutostart);
        button("打开应用详情页", () -> open(details()));
        label("后台运行建议：\n① 打开上面的「前台常驻」开关。\n② 加入电池优化白名单，减少系统休眠限制。\n③ 在系统设置中允许自启动，并将省电策略设为「无限制」。", 15, GRAY);
        label("还可在最近任务列表给Adzen加锁：通常下拉卡片或点击应用图标后选择锁定，具体操作依机型而定。", 15, GRAY);
        label("后台保活受系统和厂商策略影响。前台通知不代表无障碍已连接，请分别检查服务状态。", 14, GRAY);
        refresh();
    }

    /**
     * Every call rebuilds all changing views from current system and stored state, so it can run
     * after any change or on return to the page.
     */
    void refresh() {
        refreshing = true;
        try {
            // setChecked would normally fire the switch listener, but refreshing is true here, so
            // the callbacks are skipped and no loop starts.
            hidden.setChecked(data.flag("hide_recents", false));
            foreground.setChecked(data.flag("foreground", false));
            boolean connected = BajieService.connected();
            UiStyle.update(service, connected ? "服务运行中 ✓ ▾" : "服务未运行 ✕ ▾");
            service.setTextColor(connected ? GREEN : RED);
            StringBuilder messages = new StringBuilder();
            // When not connected, the message tells apart "enabled in system settings but not
            // bound" from "not enabled at all".
            if (!connected) messages.append(accessibilityEnabled()
                    ? "无障碍权限已开启，但服务未连接。请到无障碍设置关闭后重新开启本应用服务。"
                    : "尚未开启无障碍服务。点击上方服务状态前往系统设置。");
            // Foreground messages appear only when that switch is stored as on. The notification
            // check runs only on API 33 and above, where POST_NOTIFICATIONS is a runtime
            // permission.
            if (data.flag("foreground", false)) {
                if (messages.length() > 0) messages.append("\n");
                messages.append(KeepService.active ? "前台常驻服务运行中。"
                        : "前台常驻已开启，但服务未运行。请关闭后重新开启此开关。");
                if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(
                        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    messages.append("\n通知权限未开启，可在应用详情中允许通知。");
                }
            }
            String saved = data.text("keep_last_error", "");
            // The saved error goes last, with a line break only if earlier text exists. When
            // connected, with foreground off and a saved error, the warning holds just that error.
            if (!saved.isEmpty()) messages.append(messages.length() == 0 ? "" : "\n")
                    .append(saved);
            UiStyle.update(warning, messages.toString());
            warning.setVisibility(messages.length() == 0 ? View.GONE : View.VISIBLE);
            boolean notificationDenied = Build.VERSION.SDK_INT >= 33
                    && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED;
            // The text is red if anything is wrong. It is green only when it holds good news
            // alone, for example connected, foreground on, KeepService.active, permission granted
            // and no saved error.
            warning.setTextColor(!saved.isEmpty() || !connected
                    || (data.flag("foreground", false)
                    && (!KeepService.active || notificationDenied)) ? RED : GREEN);

            boolean ignored = ignoringBattery();
            UiStyle.update(battery, ignored ? "已在电池优化白名单中 ✓" : "加入电池优化白名单");
            // Once exempt, the button is disabled, and the click handler's own check stays as a
            // second guard.
            battery.setEnabled(!ignored);
        } finally {
            refreshing = false;
        }
    }

    /**
     * Returns true only if this package's exact BajieService class is among the enabled services.
     * Entries without resolve or service info are skipped.
     */
    private boolean accessibilityEnabled() {
        AccessibilityManager manager = activity.getSystemService(AccessibilityManager.class);
        if (manager == null) return false;
        for (AccessibilityServiceInfo info : manager.getEnabledAccessibilityServiceList(
                AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
            if (info.getResolveInfo() == null || info.getResolveInfo().serviceInfo == null) continue;
            ServiceInfo service = info.getResolveInfo().serviceInfo;
            if (activity.getPackageName().equals(service.packageName)
                    && BajieService.class.getName().equals(service.name)) return true;
        }
        return false;
    }

    private boolean ignoringBattery() {
        PowerManager power = activity.getSystemService(PowerManager.class);
        // A missing PowerManager counts as not exempt, so the button stays enabled.
        return power != null && power.isIgnoringBatteryOptimizations(activity.getPackageName());
    }

    private Intent details() {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
    }

    /**
     * The lowercase manufacturer string is matched by substring to pick a maker-specific autostart
     * screen. Locale.ROOT keeps the lowercasing independent of the device language. App details,
     * then general settings, are the fallbacks.
     */
    private void openAutostart() {
        String brand = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        Intent vendor = null;
        if (brand.contains("xiaomi") || brand.contains("redmi")) vendor = new Intent()
                .setComponent(new ComponentName("com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        else if (brand.contains("huawei") || brand.contains("honor")) vendor = new Intent()
                .setComponent(new ComponentName("com.huawei.systemmanager",
                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
        else if (brand.contains("oppo") || brand.contains("realme") || brand.contains("oneplus"))
            vendor = new Intent().setComponent(new ComponentName("com.coloros.safecenter",
                    "com.coloros.safecenter.startupapp.StartupAppListActivity"));
        else if (brand.contains("vivo")) vendor = new Intent().setComponent(new ComponentName(
                "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
        if (vendor != null) open(vendor, details(), new Intent(Settings.ACTION_SETTINGS));
        else open(details(), new Intent(Settings.ACTION_SETTINGS));
    }

    /**
     * The first intent that starts ends the loop. Only ActivityNotFoundException and
     * SecurityException are caught; other exceptions propagate. The toast shows only when every
     * intent fails.
     */
    private void open(Intent... intents) {
        for (Intent intent : intents) {
            try {
                activity.startActivity(intent);
                return;
            } catch (ActivityNotFoundException | SecurityException ignore) {
            }
        }
        Toast.makeText(activity, "无法打开系统页面，请从系统设置进入本应用的权限管理。",
                Toast.LENGTH_LONG).show();
    }

    /**
     * After the callback runs, refresh() sets the switch from storage again. If the callback did
     * not store the new value, the switch snaps back to the stored one.
     */
    private Switch toggle(String text, Consumer<Boolean> consumer) {
        Switch value = new Switch(activity);
        value.setText(text);
        value.setTextSize(20);
        value.setMinHeight(dp(56));
        addView(value, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        value.setOnCheckedChangeListener((button, checked) -> {
            if (!refreshing) {
                consumer.accept(checked);
                refresh();
            }
        });
        return value;
    }

    private TextView text(String value, int size, int color) {
        TextView result = new TextView(activity);
        result.setText(value);
        UiStyle.text(result, size, color);
        return result;
    }

    /**
     * Adds the text full width to the page and returns it so refresh() can update it later, as
     * with the warning.
     */
    private TextView label(String value, int size, int color) {
        TextView result = text(value, size, color);
        result.setPadding(0, dp(6), 0, dp(14));
        result.setLineSpacing(dp(3), 1f);
        addView(result, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return result;
    }

    /**
     * Adds a full-width button with 8dp top and bottom margins that runs the action on each click.
     */
    private Button button(String value, Runnable action) {
        Button result = new Button(activity);
        result.setText(value);
        result.setTextSize(18);
        result.setAllCaps(false);
        result.setMinHeight(dp(52));
        result.setTextColor(INK);
        LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        params.bottomMargin = dp(8);
        addView(result, params);
        result.setOnClickListener(view -> action.run());
        return result;
    }

    private void divider() {
        View view = new View(activity);
        view.setBackgroundColor(UiStyle.LINE);
        // The divider height is 1 raw pixel, not dp, so it stays a hairline on every density.
        addView(view, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    /**
     * Same rounding as elsewhere; at density 3, dp(24) gives 72 pixels.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
