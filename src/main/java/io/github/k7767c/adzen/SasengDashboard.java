/*
 * Builds the DNS filter dashboard: four checkbox rows, a status line and three tappable count
 * rows, added in constructor order. refresh() copies the current state from DnsFilterService's
 * static fields, LocalData flags and DnsTraffic into those views. The shared syncing field keeps
 * those programmatic updates from reaching the change callbacks. Taps are forwarded to the
 * callbacks supplied by the caller, and the dashboard itself writes no state.
 */
package io.github.k7767c.adzen;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

final class SasengDashboard extends LinearLayout {
    /**
     * The four checkboxes and the three count views are kept so refresh() can update them after
     * construction.
     */
    private final LocalData data; private final CheckBox proxy; private final CheckBox overlay; private final CheckBox autostart; private final CheckBox global; private final TextView state; private final TextView apps; private final TextView rules; private final TextView blocks; private boolean syncing;
    SasengDashboard(Activity activity, LocalData data, Consumer<Boolean> proxyChanged, Consumer<Boolean> overlayChanged, Consumer<Boolean> autoStartChanged, Consumer<Boolean> globalChanged, Runnable appsClicked, Runnable rulesClicked, Runnable blocksClicked) {
        super(activity); this.data = data; setOrientation(VERTICAL);
        // Child order here is screen order: proxy and overlay toggles, the status line, a spacer,
        // the section header, then the autostart and global toggles.
        proxy = toggle("开启(本地)代理模式", proxyChanged); overlay = toggle("开启悬浮窗(显示域名)", overlayChanged); state = text("", 12, 0xff686e69); state.setPadding(0, 0, 0, dp(8)); addView(state, new LayoutParams(-1, -2)); View spacing = new View(activity); ThemeController.backgroundColor(spacing, 0xffffffff); addView(spacing, new LayoutParams(-1, dp(6))); TextView section = text("代理服务", 16, 0xff008577); section.setPadding(dp(16), dp(8), dp(16), dp(6)); addView(section); autostart = toggle("是否自动启动代理", autoStartChanged); global = toggle("是否开启全局(对所有应用生效)", globalChanged);
        // Each entry returns the view holding its number; the refresh() call at the end replaces
        // the initial "0" with real values.
        apps = entry("拦截应用", "如果不勾选全局，仅对该应用列表生效", 4, appsClicked); rules = entry("过滤规则", "导入 hosts / 域名规则，合并去重后拦截", 6, rulesClicked); blocks = entry("拦截统计", "沙僧拦截域名的次数", 9, blocksClicked); refresh();
    }
    /**
     * syncing is reset in finally so an exception cannot leave the callbacks muted; a non-empty
     * failure message takes priority over the running or stopped text, and global defaults to on
     * while the other flags default to off.
     */
    void refresh() { syncing = true; try { proxy.setChecked(DnsFilterService.active); overlay.setChecked(data.flag("dns_overlay", false)); autostart.setChecked(data.flag("dns_auto_start", false)); global.setChecked(data.flag("dns_global", true)); } finally { syncing = false; } String failure = DnsFilterService.failure; UiStyle.update(state, !failure.isEmpty() ? "启动提示：" + failure : DnsFilterService.active ? "本地 DNS 过滤运行中 · 仅显示 DNS 域名" : "本地过滤未开启 · 不修改系统 hosts"); UiStyle.update(apps, String.valueOf(data.packages("dns_apps").size())); UiStyle.update(rules, String.valueOf(data.domains().size())); UiStyle.update(blocks, String.valueOf(DnsTraffic.count(getContext(), "blocked"))); }

    private CheckBox toggle(String label, Consumer<Boolean> changed) {
        // The label takes all spare width through weight 1, pushing the checkbox to the right
        // edge.
        LinearLayout row = new LinearLayout(getContext()); row.setGravity(Gravity.CENTER_VERTICAL); row.setMinimumHeight(dp(56)); row.setPadding(0, dp(6), 0, dp(6)); row.addView(text(label, 18, 0xff202421), new LayoutParams(0, -2, 1));
        CheckBox box = new CheckBox(getContext()); box.setContentDescription(label);
        // Checked boxes use the accent tint; the empty state set matches every other state.
        box.setButtonTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}}, new int[]{0xff008577, 0xff686e69})); row.addView(box, new LayoutParams(dp(48), dp(48)));
        // Tapping anywhere in the row clicks the box, which toggles it and so fires the listener
        // below.
        row.setOnClickListener(value -> box.performClick());
        // Programmatic updates in refresh() must not be reported back as user changes.
        box.setOnCheckedChangeListener((button, checked) -> { if (!syncing) changed.accept(checked); }); addView(row, new LayoutParams(-1, -2)); return box;
    }
    private TextView entry(String title, String description, int written, Runnable click) {
        // Each entry starts with its own one-pixel divider above the row.
        View divider = new View(getContext()); ThemeController.backgroundColor(divider, UiStyle.LINE); LayoutParams line = new LayoutParams(-1, 1); line.leftMargin = dp(0); addView(divider, line);
        LinearLayout row = new LinearLayout(getContext()); row.setGravity(Gravity.CENTER_VERTICAL); row.setMinimumHeight(dp(64)); row.setPadding(0, dp(8), 0, dp(8));
        LinearLayout text = new LinearLayout(getContext()); text.setOrientation(VERTICAL); text.setPadding(0, 0, dp(8), 0); row.addView(text, new LayoutParams(0, -2, 1)); text.addView(text(title, 18, 0xff202421));
        TextView desc = text(description, 13, 0xff686e69); desc.setPadding(0, dp(4), 0, 0); text.addView(desc); TextView value = text("0", 16, 0xff686e69); row.addView(value);
        TextView arrow = text("›", 26, 0xff686e69); arrow.setPadding(dp(8), 0, 0, 0); row.addView(arrow); row.setOnClickListener(ignored -> click.run()); row.setContentDescription(title);
        // The theme's selectable background gives the row the standard press feedback; its
        // resourceId comes from the resolved attribute.
        TypedValue theme = new TypedValue(); getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, theme, true); row.setBackgroundResource(theme.resourceId); addView(row, new LayoutParams(-1, -2)); return value;
    }
    private TextView text(String value, int sp, int color) { TextView view = new TextView(getContext()); view.setText(value); UiStyle.text(view, sp, color); return view; }
    /**
     * Rounds dp to whole pixels, e.g. 6 dp at density 3 gives 18 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
