/*
 * Builds the collapsible rule-subscription section as a vertical view tree in one constructor
 * pass, reading counts, URLs and per-subscription results from LocalData. Adding, updating,
 * removing and restoring defaults are handed to the four callbacks. Only the fold state, the URL
 * draft and the "enable defaults" dialog action write to LocalData directly. Nothing in the class
 * updates the shown counts after construction, so they reflect the data as it was when the page
 * was built.
 */
package io.github.k7767c.adzen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.github.k7767c.adzen.engine.Rule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class RuleSubscriptionsPage extends LinearLayout {
    RuleSubscriptionsPage(Activity activity, LocalData data, Consumer<String> add, Runnable refresh, Consumer<String> remove, Runnable defaults) {
        super(activity);
        // packages collects distinct package names while rules counts every subscription rule, so
        // three rules across two apps give 2 apps and 3 rules in the summary.
        setOrientation(VERTICAL); setPadding(0, dp(12), 0, dp(24)); JSONArray list = data.subscriptions(); Set<String> packages = new HashSet<>(); int rules = 0;
        for (Rule rule : data.rules()) if (data.isSubscriptionRule(rule)) { packages.add(rule.packageName()); rules++; }
        // Finds the newest "updated" timestamp over all entries, skipping non-object entries;
        // optLong yields 0 for a missing field, so latest stays 0 when nothing has ever updated
        // and the summary shows the never-updated text.
        long latest = 0; for (int i = 0; i < list.length(); i++) { JSONObject item = list.optJSONObject(i); if (item != null) latest = Math.max(latest, item.optLong("updated")); }
        // The head row is the fold toggle: a weighted title, the rule count (or the "none" text
        // when zero) and a chevron whose text is only set once the fold state is read.
        LinearLayout head = new LinearLayout(activity); head.setGravity(Gravity.CENTER_VERTICAL); head.setMinimumHeight(dp(56)); TextView title = text("规则订阅", 18, 0xff202421); title.setTypeface(null, Typeface.BOLD); head.addView(title, new LayoutParams(0, -2, 1)); head.addView(text(rules == 0 ? "暂无" : rules + " 条", 13, 0xff686e69)); TextView chevron = text("", 13, 0xff686e69); chevron.setPadding(dp(10), 0, 0, 0); head.addView(chevron); addView(head, new LayoutParams(-1, -2));
        head.setContentDescription("规则订阅展开或收起");
        View divider = new View(activity); ThemeController.backgroundColor(divider, -1710103); addView(divider, new LayoutParams(-1, 1));
        LinearLayout body = new LinearLayout(activity); body.setOrientation(VERTICAL); addView(body, new LayoutParams(-1, -2));
        // The flag stores whether the body is visible and defaults to true, so the section starts
        // expanded until the user folds it.
        boolean expanded = data.flag("fold_subscriptions", true); body.setVisibility(expanded ? VISIBLE : GONE); chevron.setText(expanded ? "▾" : "▸");
        // Visibility is read from the body itself rather than from expanded, so repeated taps keep
        // alternating, and each change is persisted for the next build.
        head.setOnClickListener(v -> { boolean next = body.getVisibility() != VISIBLE; body.setVisibility(next ? VISIBLE : GONE); chevron.setText(next ? "▾" : "▸"); data.setFlag("fold_subscriptions", next); });
        // The timestamp is formatted with the device locale and time zone as month-day
        // hour:minute.
        TextView summary = text("订阅规则：" + packages.size() + " 个应用 / " + rules + " 条\n" + list.length() + " 个订阅地址 · 上次更新：" + (latest == 0 ? "从未更新" : new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(latest))), 18, 0xff202421); summary.setPadding(0, dp(8), 0, dp(10)); body.addView(summary, new LayoutParams(-1, -2));
        EditText url = new EditText(activity); url.setHint("粘贴 GKD 在线订阅 JSON5 地址"); url.setTextSize(15); url.setContentDescription("GKD 订阅地址"); url.setSingleLine(true); url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI); url.setPadding(dp(12), 0, dp(12), 0); GradientDrawable field = new GradientDrawable(); field.setColor(0xffffffff); field.setCornerRadius(dp(9)); field.setStroke(dp(1), 0xffdedfde); url.setBackground(field); body.addView(url, new LayoutParams(-1, -2));
        // Restores the last unsent draft with the cursor after it; this runs before the watcher is
        // attached, so restoring does not write the draft back.
        url.setText(data.text("subscription_draft", "")); url.setSelection(url.length());
        // Every edit saves the draft immediately and clears any validation error left from a
        // failed add.
        url.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int start, int count, int after) {} public void onTextChanged(CharSequence s, int start, int before, int count) {} public void afterTextChanged(Editable s) { data.setText("subscription_draft", s.toString()); url.setError(null); } });
        LinearLayout buttons = new LinearLayout(activity); LayoutParams row = new LayoutParams(-1, -2); row.topMargin = dp(12); row.bottomMargin = dp(12); body.addView(buttons, row);
        // NetClient.subscriptionUrl acts as the check: if it throws IllegalArgumentException, its
        // message appears on the field and add is not called; otherwise add receives the trimmed
        // text.
        buttons.addView(button("添加 GKD 订阅", () -> { try { NetClient.subscriptionUrl(url.getText().toString()); add.accept(url.getText().toString().trim()); } catch (IllegalArgumentException error) { url.setError(error.getMessage()); } }), new LayoutParams(0, -2, 1));
        LayoutParams update = new LayoutParams(0, -2, 1); update.leftMargin = dp(14); buttons.addView(button("更新 GKD 订阅", refresh), update);
        // The placeholder appears only when the list has no entries at all.
        LinearLayout addresses = new LinearLayout(activity); addresses.setOrientation(VERTICAL); LayoutParams addressesParams = new LayoutParams(-1, -2); addressesParams.topMargin = dp(8); body.addView(addresses, addressesParams); if (list.length() == 0) { TextView empty = text("暂无订阅地址", 14, 0xff686e69); empty.setPadding(0, dp(6), 0, dp(6)); addresses.addView(empty); }
        // Each address gets its own row: a long press passes the address to remove, and a tap
        // builds a detail text from count, skipped, lastError, a never-updated hint when updated
        // is 0, and one line per key in skipReasons, e.g. {"x":2} adds "x：2".
        for (int i = 0; i < list.length(); i++) { JSONObject item = list.optJSONObject(i); if (item == null) continue; String address = item.optString("url"); TextView shown = text("·\u00a0" + address, 14, 0xff202421); shown.setLineSpacing(dp(3), 1); shown.setPadding(0, dp(8), 0, dp(8)); shown.setContentDescription("长按删除订阅 " + address); shown.setOnLongClickListener(v -> { remove.accept(address); return true; }); shown.setOnClickListener(v -> { JSONObject skipped = item.optJSONObject("skipReasons"); StringBuilder detail = new StringBuilder("载入/转换：" + item.optInt("count") + " 条\n跳过：" + item.optInt("skipped") + " 条"); if (item.has("lastError")) detail.append("\n更新失败：").append(item.optString("lastError")); if (item.optLong("updated") == 0) detail.append("\n从未更新，请点击更新按钮获取规则。"); if (skipped != null) for (Iterator<String> keys = skipped.keys(); keys.hasNext();) { String reason = keys.next(); detail.append("\n").append(reason).append("：").append(skipped.optInt(reason)); }
            // Any exception from enableSubscriptionDefaults is caught and shown as a toast with
            // its message, so the dialog action cannot crash the page.
            ThemeController.show(new AlertDialog.Builder(activity).setTitle("订阅转换详情").setMessage(detail.toString()).setNegativeButton("关闭", null).setPositiveButton("按订阅默认启用", (dialog, which) -> { try { data.enableSubscriptionDefaults(address); Toast.makeText(activity, "已按订阅默认状态启用；白名单和暂停应用保持不变", Toast.LENGTH_LONG).show(); } catch (Exception error) { Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show(); } })); }); addresses.addView(shown, new LayoutParams(-1, -2));
            // The red error line is shown whenever lastError exists, even if an earlier update
            // succeeded.
            if (item.has("lastError")) { TextView error = text("更新失败：" + item.optString("lastError"), 12, 0xffa94442); addresses.addView(error, new LayoutParams(-1, -2)); }
            // The result line is added only after at least one update, that is when updated is
            // positive.
            if (item.optLong("updated") > 0) { TextView status = text("转换/载入 " + item.optInt("count") + " 条 · 跳过 " + item.optInt("skipped") + " 条", 12, 0xff686e69); addresses.addView(status, new LayoutParams(-1, -2)); } }
        TextView info = text("转换在本机完成，结构定位等不支持的规则会跳过。长按地址可删除。", 14, 0xff686e69); info.setLineSpacing(dp(3), 1); info.setPadding(0, dp(4), 0, dp(14)); body.addView(info, new LayoutParams(-1, -2));
        TextView defaultsLabel = text("默认内置：3 条通用规则", 14, 0xff686e69); defaultsLabel.setPadding(0, dp(8), 0, dp(4)); body.addView(defaultsLabel);
        Button reset = button("恢复默认内置规则", defaults); LayoutParams resetParams = new LayoutParams(-1, -2); resetParams.topMargin = dp(8); body.addView(reset, resetParams);
        // Called after every child has been added, so it works on the complete tree.
        FlatRulePage.apply(this);
    }
    /**
     * Minimum heights are zeroed so padding and text decide the button height; the ripple is drawn
     * over the rounded shape as its content.
     */
    private Button button(String label, Runnable click) { Button result = new Button(getContext()); result.setText(label); result.setTextSize(18); ThemeController.textColor(result, 0xff202421); result.setAllCaps(false); result.setPadding(dp(4), 0, dp(4), 0); result.setMinHeight(0); result.setMinimumHeight(0); GradientDrawable shape = new GradientDrawable(); shape.setColor(0xffd7dbd9); shape.setCornerRadius(dp(2)); result.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22008577), shape, null)); result.setOnClickListener(v -> click.run()); return result; }
    private TextView text(String value, int size, int color) { TextView result = new TextView(getContext()); result.setText(value); UiStyle.text(result, size, color); return result; }
    /**
     * Converts dp to pixels with rounding, e.g. 12 dp at density 2.75 gives 33 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
