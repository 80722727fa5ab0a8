/*
 * Builds the DNS rules screen as a vertical form with three groups: import from a URL or a local
 * hosts file, add a single domain by hand, and preview or clear the stored list. The page
 * validates input and shows errors on the field. The caller's callbacks do the actual import, add,
 * preview and clear work.
 */
package io.github.k7767c.adzen;

import android.app.Activity;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.k7767c.adzen.engine.Hostnames;

import java.util.function.Consumer;

final class DnsRulesPage extends LinearLayout {
    DnsRulesPage(Activity activity, LocalData local, Consumer<String> addUrl,
                 Runnable addHosts, Consumer<String> addDomain, Runnable preview,
                 Runnable clear) {
        super(activity);
        setOrientation(VERTICAL);
        // The count is read once when the page is built and is not refreshed by the actions below.
        TextView status = text("已加载 " + local.domains().size() + " 条屏蔽域名",
                15, 0xff686e69);
        status.setPadding(0, dp(12), 0, dp(4));
        addView(status);

        section("规则导入");
        label("通过 hosts 或 DNS 源地址导入，合并去重后保留本地规则。");
        EditText url = input("https://… 规则文件直链");
        url.setContentDescription("DNS 规则源地址");
        url.setInputType(android.text.InputType.TYPE_CLASS_TEXT |
                android.text.InputType.TYPE_TEXT_VARIATION_URI);
        button("从 URL 导入", () -> {
            try {
                String value = url.getText().toString().trim();
                // NetClient.url is used only for validation; an IllegalArgumentException from it
                // is shown on the field and the URL is not passed on.
                NetClient.url(value);
                addUrl.accept(value);
            } catch (IllegalArgumentException e) { url.setError(e.getMessage()); }
        });
        button("导入本地 hosts 文件", addHosts);

        UiStyle.divider(this, 0);
        section("手动屏蔽");
        label("添加明确域名，例如 ads.example.com。");
        EditText domain = input("输入需要屏蔽的域名");
        domain.setContentDescription("手动屏蔽域名");
        button("添加屏蔽域名", () -> {
            try {
                // An empty result from normalize is treated as invalid input, so a URL with a path
                // or a wildcard pattern never reaches addDomain.
                String value = Hostnames
                        .normalize(domain.getText().toString().trim());
                if (value.isEmpty()) throw new IllegalArgumentException(
                        "请输入明确域名，不包含网址路径或通配符");
                addDomain.accept(value);
                // The field is emptied and its error cleared only after the domain was accepted.
                domain.setText("");
                domain.setError(null);
            } catch (IllegalArgumentException e) { domain.setError(e.getMessage()); }
        });

        UiStyle.divider(this, 0);
        section("本地规则");
        button("预览屏蔽域名", preview);
        button("清空屏蔽域名", clear)
                .setTextColor(0xffb04949);
        label("沙僧通过本地 DNS 过滤域名，不需要 ROOT。规则修改后自动用于运行中的代理；系统 hosts 如已启用，需单独重新应用。URL 路径、网页元素及通配符不参与此处过滤。");
    }

    private void section(String title) {
        TextView view = text(title, 16, 0xff008577); view.setTypeface(null, Typeface.BOLD);
        view.setPadding(0, dp(20), 0, dp(8)); addView(view);
    }
    private void label(String body) {
        TextView view = text(body, 13, 0xff686e69);
        view.setPadding(0, 0, 0, dp(8)); addView(view);
    }
    private TextView text(String value, int size, int color) {
        TextView view = new TextView(getContext()); view.setText(value); UiStyle.text(view, size, color); return view;
    }
    private EditText input(String hint) {
        EditText input = new EditText(getContext()); input.setHint(hint); input.setSingleLine();
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so inputs and buttons span the full width.
        addView(input, new LayoutParams(-1, -2)); return input;
    }
    private Button button(String label, Runnable action) {
        Button button = new Button(getContext()); button.setText(label);
        button.setOnClickListener(v -> action.run()); addView(button, new LayoutParams(-1, -2)); return button;
    }
    private int dp(int value) { return UiStyle.dp(this, value); }
}
