/*
 * Builds a vertical page for managing a hosts block list, and wires every action to a callback
 * passed in by the caller. Two hidden panels hold the inputs: one for the rules source and one for
 * domains to block. Each panel is shown or hidden by the row added just above it. The other rows
 * run their callbacks directly. The domain count and the last status text are read from LocalData
 * once, when the page is built, so they stay unchanged until a new page is created.
 */
package io.github.k7767c.adzen;

import android.app.Activity;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

final class SystemHostsPage extends LinearLayout {
    /**
     * Prefilled into the URL field; the user may replace it.
     */
    static final String DEFAULT_URL = "https://rules.example/ext_rules/raw/main/hosts/hosts";
    private static final int MUTED = -9933207;
    private static final int INK = -14670815;

    SystemHostsPage(Activity a, LocalData data, Consumer<String> importUrl,
                    Runnable importLocal, Runnable previewPending,
                    Consumer<String> addBlock, Runnable previewBlock,
                    Runnable check, Runnable replace, Runnable restore) {
        super(a);
        setOrientation(VERTICAL);
        setPadding(0, dp(8), 0, dp(20));
        // A snapshot taken when the page is built; imports or added domains do not update it.
        TextView intro = text("本地 hosts " + data.domains().size() + " 条", 15);
        intro.setPadding(0, dp(4), 0, dp(8));
        addView(intro);

        LinearLayout fetch = panel();
        EditText url = input(fetch, "hosts / DNS 规则文件 URL");
        url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        url.setText(DEFAULT_URL);
        button(fetch, "从 URL 导入", () -> {
            // If NetClient.url throws IllegalArgumentException, importUrl is not called and the
            // message is shown as an error on the field; the trimmed text goes to both calls.
            try { NetClient.url(url.getText().toString().trim()); importUrl.accept(url.getText().toString().trim()); }
            catch (IllegalArgumentException e) { url.setError(e.getMessage()); }
        });
        button(fetch, "导入本地 hosts 文件", importLocal);
        // The row is added before its panel, so the panel opens directly below the row's divider.
        row("hosts 数据源", "查看源", () -> toggle(fetch));
        addView(fetch);

        LinearLayout block = panel();
        EditText domain = input(block, "添加明确域名，例如 ads.example.com");
        button(block, "添加屏蔽域名", () -> {
            // The field is cleared only when addBlock returns normally; on
            // IllegalArgumentException the text stays and the error is shown, while other
            // exceptions are not caught.
            try { addBlock.accept(domain.getText().toString().trim()); domain.setText(""); }
            catch (IllegalArgumentException e) { domain.setError(e.getMessage()); }
        });
        button(block, "预览屏蔽域名", previewBlock);
        row("管理 hosts 内容", "管理", () -> toggle(block));
        addView(block);

        gap();
        row("检查系统 hosts 应用状态", "检查", check);
        // Read once, so running the check does not change this label.
        TextView last = text(data.text("hosts_last", "尚未检查系统状态"), 13);
        last.setTextColor(MUTED); last.setPadding(0, dp(4), 0, dp(8)); addView(last);
        row("替换系统 hosts 文件", "替换", replace);
        row("还原系统 hosts", "还原", restore);
        row("预览待应用的本地 hosts", "查看", previewPending);
        gap();
        TextView tip = text("只需 ROOT 授权，替换后立即生效，无需安装守护模块。修改规则后请重新替换；已缓存的 DNS 可重启目标应用刷新。只读系统的覆盖挂载在手机重启后需重新应用。\n\n系统 hosts 仅精确匹配域名，不支持 URL 路径、通配域名或网页控件。应用内置 DNS / DoH 可能绕过系统 hosts。", 13);
        tip.setTextColor(MUTED); tip.setLineSpacing(dp(3), 1); addView(tip);
    }

    private LinearLayout panel() {
        LinearLayout v = new LinearLayout(getContext());
        // Starts GONE so the page opens collapsed; toggle reveals it.
        v.setOrientation(VERTICAL); v.setVisibility(GONE);
        return v;
    }

    /**
     * GONE becomes VISIBLE; any other state, including INVISIBLE, becomes GONE.
     */
    private void toggle(LinearLayout v) { v.setVisibility(v.getVisibility() == GONE ? VISIBLE : GONE); }

    private void gap() {
        View v = new View(getContext());
        v.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // A blank spacer that fills the width (-1) and is 16dp tall, skipped by screen readers.
        addView(v, new LayoutParams(-1, dp(16)));
    }

    /**
     * Builds one line with a label and a button, and adds a divider after it, so dividers and rows
     * alternate.
     */
    private void row(String label, String action, Runnable r) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL); row.setMinimumHeight(dp(56));
        TextView t = text(label, 15); t.setTextColor(MUTED); t.setPadding(0, dp(8), dp(12), dp(8));
        // A width of 0 with weight 1 lets the label take all space left after the 88dp button; -2
        // makes the height wrap its content.
        row.addView(t, new LayoutParams(0, -2, 1));
        Button b = new Button(getContext());
        // Reads the label and action together, so identical action texts on different rows stay
        // distinct.
        b.setText(action); b.setAllCaps(false); b.setContentDescription(label + "，" + action);
        row.addView(b, new LayoutParams(dp(88), -2));
        b.setOnClickListener(v -> r.run());
        addView(row, new LayoutParams(-1, -2));
        UiStyle.divider(this, 0);
    }

    private EditText input(LinearLayout p, String hint) {
        EditText e = new EditText(getContext());
        e.setHint(hint); e.setContentDescription(hint); e.setSingleLine(); e.setTextSize(16);
        // Added to the panel right away and returned so click handlers can read and clear its
        // text.
        e.setMinHeight(dp(48)); p.addView(e, new LayoutParams(-1, -2)); return e;
    }

    private TextView text(String s, int sp) { TextView t = new TextView(getContext()); t.setText(s); UiStyle.text(t, sp, INK); return t; }

    private void button(LinearLayout p, String s, Runnable r) {
        Button b = new Button(getContext()); b.setText(s); b.setAllCaps(false);
        p.addView(b, new LayoutParams(-1, -2));
        b.setOnClickListener(v -> r.run());
    }

    /**
     * Rounds to the nearest pixel; at density 2.75, dp(8) gives 22.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
