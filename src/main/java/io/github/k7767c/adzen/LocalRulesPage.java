/*
 * Builds a collapsible "local rules" section from a header row, a divider and a panel. Tapping the
 * header shows or hides the panel and stores that choice in the "fold_local" flag. The panel wires
 * caller-supplied Runnables to its import, paste, add, export and clear buttons. It asks the
 * renderRules callback to fill the rule list, and it keeps the "local_exclusive" flag in step with
 * a switch. The rule count is read once, when the page is built.
 */
package io.github.k7767c.adzen;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

final class LocalRulesPage extends LinearLayout {
    LocalRulesPage(Activity activity, LocalData data, Runnable importRules, Runnable pasteRules,
                   Runnable addRule, Runnable exportRules, Runnable clearRules,
                   java.util.function.Consumer<LinearLayout> renderRules) {
        super(activity);
        setOrientation(VERTICAL); setPadding(0, dp(12), 0, dp(24));

        // The count is taken once here and feeds the header label, the summary and the empty-state
        // choice, none of which refresh later. After rules change, the caller must build a new
        // page for the numbers to update.
        int count = data.localRules().size();
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL); header.setMinimumHeight(dp(56));
        header.addView(text("本地规则", 18, 0xff202421),
                new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(text(count == 0 ? "暂无" : count + " 条", 13, 0xff686e69));
        TextView arrow = text("▾", 13, 0xff686e69);
        arrow.setPadding(dp(10), 0, 0, 0);
        header.addView(arrow);
        header.setContentDescription("本地规则展开或收起");
        addView(header);

        View divider = new View(activity);
        ThemeController.backgroundColor(divider, 0xffe5e7e9);
        addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, 1));

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(VERTICAL);
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // A true "fold_local" means the panel is shown, and the default of true starts it
        // expanded. The arrow is set from the same value, so both begin consistent.
        boolean visible = data.flag("fold_local", true);
        panel.setVisibility(visible ? VISIBLE : GONE);
        arrow.setText(visible ? "▾" : "▸");
        header.setOnClickListener(v -> {
            // The new state comes from the panel's real visibility, not from a captured boolean,
            // so each tap flips whatever is on screen. Saving it lets a rebuilt page reopen the
            // same way.
            boolean expand = panel.getVisibility() != VISIBLE;
            panel.setVisibility(expand ? VISIBLE : GONE);
            arrow.setText(expand ? "▾" : "▸");
            data.setFlag("fold_local", expand);
        });

        TextView summary = text("本地规则：" + (count == 0 ? "暂无" : count + " 条"), 18, 0xff202421);
        summary.setPadding(0, dp(8), 0, dp(8)); panel.addView(summary);
        TextView hint = text("订阅更新只替换订阅规则，本地规则会保留；两者叠加生效，本地排在前面。\n"
                + "适合：自己抓的按钮、订阅里没有的小众应用、临时调试。", 14, 0xff686e69);
        hint.setLineSpacing(dp(3), 1); hint.setPadding(0, dp(4), 0, dp(12)); panel.addView(hint);

        LinearLayout importRow = new LinearLayout(activity);
        importRow.addView(button("导入规则文件", importRules, 0xff202421),
                new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        LayoutParams pasteParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        pasteParams.leftMargin = dp(14); importRow.addView(button("粘贴 JSON", pasteRules, 0xff202421),
                pasteParams);
        panel.addView(importRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        full(panel, "手动添加一条规则", addRule, 0xff202421, dp(12));
        full(panel, "导出本地规则为文件", exportRules, 0xff202421, dp(16));

        LinearLayout list = new LinearLayout(activity); list.setOrientation(VERTICAL);
        LayoutParams listParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        listParams.topMargin = dp(16); listParams.bottomMargin = dp(16); panel.addView(list, listParams);
        // With zero rules the list gets a fixed hint, and renderRules is never called. Otherwise
        // renderRules alone decides the list's children.
        if (count == 0) {
            TextView empty = text("还没有本地规则。可以导入 JSON 文件、粘贴规则文本，或手动添加一条。",
                    14, 0xff686e69);
            empty.setLineSpacing(dp(3), 1); list.addView(empty);
        } else renderRules.accept(list);

        Switch exclusive = new Switch(activity);
        exclusive.setText("本地规则独占（该应用不再跑订阅规则）"); exclusive.setTextSize(14);
        exclusive.setMinHeight(dp(48)); exclusive.setChecked(data.flag("local_exclusive", false));
        exclusive.setContentDescription("本地规则独占");
        // Each toggle writes the flag at once, with no confirmation step.
        exclusive.setOnCheckedChangeListener((v, checked) -> data.setFlag("local_exclusive", checked));
        panel.addView(exclusive, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        full(panel, "清空本地规则", clearRules, 0xffb04949, dp(16));
        // FlatRulePage.apply runs last, after every child view has been added to this page.
        FlatRulePage.apply(this);
    }

    private TextView text(String value, int sizeSp, int color) {
        TextView view = new TextView(getContext()); view.setText(value);
        UiStyle.text(view, sizeSp, color); return view;
    }

    /**
     * Both minimum heights are set to zero, so the button's height follows its 18sp text and zero
     * vertical padding. The ripple draws over a flat grey shape with rounded corners, and a tap
     * just runs the given action.
     */
    private Button button(String label, Runnable action, int color) {
        Button view = new Button(getContext()); view.setText(label); view.setTextSize(18);
        view.setAllCaps(false); ThemeController.textColor(view, color);
        view.setPadding(dp(4), 0, dp(4), 0); view.setMinHeight(0); view.setMinimumHeight(0);
        android.graphics.drawable.GradientDrawable base = new android.graphics.drawable.GradientDrawable();
        base.setColor(0xffd7dbd9); base.setCornerRadius(dp(2));
        view.setBackground(new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x22008577), base, null));
        view.setOnClickListener(v -> action.run()); return view;
    }

    /**
     * Adds a button across the full width of the parent, with the given top margin as its spacing
     * from the view above.
     */
    private void full(LinearLayout parent, String label, Runnable action, int color, int topMargin) {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = topMargin; parent.addView(button(label, action, color), params);
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel. For example, at density 2.75, dp(12)
     * = round(33.0) = 33 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
