package io.github.k7767c.adzen;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import io.github.k7767c.adzen.hardened.CheckBoxSyncListener;
import io.github.k7767c.adzen.hardened.DialogDismissListener;
import io.github.k7767c.adzen.hardened.SwitchClickForwarder;

/**
 * Restyles an already inflated settings view tree in place. Calling it again on the same tree
 * leaves it as it is.
 */
public final class GeneralSettingsStyle {
    public static void apply(ViewGroup root) {
        applySettings(root, 7);
    }

    /**
     * Only modes 6, 7, 11, 12 and 15 get switch rows and check box replacement. Every mode gets
     * compact sizing, which runs last so the new rows and switches are sized too.
     */
    public static void applySettings(ViewGroup root, int mode) {
        if (mode == 6
                || mode == 7
                || mode == 11
                || mode == 12
                || mode == 15) {
            wrapSwitchLabels(root);
            replaceEmptyCheckBoxes(root);
        }
        applyCompactSizing(root);
    }

    public static void wrapSwitchLabels(ViewGroup parent) {
        // Copy the children first: the loop below removes and inserts views, so walking live
        // indices would skip or revisit children.
        List<View> children = new ArrayList<>();
        for (int index = 0; index < parent.getChildCount(); index++) {
            children.add(parent.getChildAt(index));
        }
        for (View child : children) {
            if (child instanceof Switch) {
                Switch switchView = (Switch) child;
                // A switch with no text is left alone, and a switch is never descended into.
                if (switchView.getText().length() > 0) {
                    CharSequence text = switchView.getText();
                    // The index and layout params are read before removal so the new row takes the
                    // switch's exact slot and size.
                    int position = parent.indexOfChild(switchView);
                    ViewGroup.LayoutParams params = switchView.getLayoutParams();
                    parent.removeView(switchView);

                    LinearLayout row = new LinearLayout(parent.getContext());
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setBaselineAligned(false);

                    TextView label = new TextView(parent.getContext());
                    label.setText(text);
                    label.setTextColor(0xFF202421);
                    // Width 0 with weight 1 makes the label fill the free width, which pushes the
                    // switch to the end of the row.
                    row.addView(label, new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                    // The text moves into the content description, so screen readers still
                    // announce the switch after its label is cleared.
                    switchView.setText("");
                    switchView.setContentDescription(text);
                    row.addView(switchView, new LinearLayout.LayoutParams(
                            CompactPages.dp(switchView, 48), CompactPages.dp(switchView, 40)));
                    row.setOnClickListener(new SwitchClickForwarder(switchView, 0));
                    parent.addView(row, position, params);
                }
                continue;
            }
            if (child instanceof ViewGroup) {
                wrapSwitchLabels((ViewGroup) child);
            }
        }
    }

    public static void replaceEmptyCheckBoxes(ViewGroup parent) {
        // Walking live indices is fine here because each replacement removes and inserts at the
        // same index, so the child count never changes.
        for (int index = 0; index < parent.getChildCount(); index++) {
            View child = parent.getChildAt(index);
            if (child instanceof CheckBox) {
                CheckBox checkBox = (CheckBox) child;
                // Only check boxes without text are replaced; labelled ones stay.
                if (checkBox.getText().length() != 0) {
                    continue;
                }
                Switch switchView = new Switch(parent.getContext());
                switchView.setContentDescription(checkBox.getContentDescription());
                switchView.setChecked(checkBox.isChecked());
                switchView.setEnabled(checkBox.isEnabled());
                switchView.setOnCheckedChangeListener(new CheckBoxSyncListener(checkBox));
                parent.removeViewAt(index);
                // The check box's own layout params are dropped; the switch always gets 48x40 dp.
                parent.addView(switchView, index, new LinearLayout.LayoutParams(
                        CompactPages.dp(switchView, 48), CompactPages.dp(switchView, 40)));
                // A click on the parent row is forwarded only when the parent was clickable
                // already.
                if (parent.isClickable()) {
                    parent.setOnClickListener(new SwitchClickForwarder(switchView, 1));
                }

                Mirror mirror = new Mirror(checkBox, switchView);
                switchView.setTag(R.id.adzen_mirror, mirror);
                switchView.addOnAttachStateChangeListener(mirror);
                // If the parent is already attached, the attach callback fired during addView,
                // before the mirror was registered, so it is called by hand.
                if (switchView.isAttachedToWindow()) {
                    mirror.onViewAttachedToWindow(switchView);
                }
                continue;
            }
            if (child instanceof ViewGroup) {
                replaceEmptyCheckBoxes((ViewGroup) child);
            }
        }
    }

    // Keeps the replacement switch in step with the original check box before each draw.
    public static final class Mirror implements
            View.OnAttachStateChangeListener,
            ViewTreeObserver.OnPreDrawListener {
        public final CheckBox checkBox;
        public final Switch switchView;
        public ViewTreeObserver observer;

        public Mirror(CheckBox checkBox, Switch switchView) {
            this.checkBox = checkBox;
            this.switchView = switchView;
        }

        @Override
        public boolean onPreDraw() {
            // The check box is the source of truth; the switch follows it and is set only when the
            // two differ.
            if (switchView.isChecked() != checkBox.isChecked()) {
                switchView.setChecked(checkBox.isChecked());
            }
            switchView.setEnabled(checkBox.isEnabled());
            // Returning true lets the frame draw.
            return true;
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            // The observer is kept so that detach removes the listener from the same observer it
            // was added to.
            observer = view.getViewTreeObserver();
            observer.addOnPreDrawListener(this);
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            // Removing a listener from an observer that is no longer alive throws, so a dead
            // observer is only dropped.
            if (observer != null && observer.isAlive()) {
                observer.removeOnPreDrawListener(this);
            }
            observer = null;
        }
    }

    /**
     * Any failure while reading the reflected "status" field is ignored so the skip-hint row is
     * still restyled.
     */
    public static void generalPage(Activity activity, ViewGroup root) {
        try {
            View status = (View) OverlayTweaks.getFieldValue(activity, "status");
            if (status != null && status.getParent() == root) {
                root.removeView(status);
            }
        } catch (Exception ignored) {
        }
        for (int index = 0; index < root.getChildCount(); index++) {
            View child = root.getChildAt(index);
            if (!(child instanceof LinearLayout)) {
                continue;
            }
            LinearLayout section = (LinearLayout) child;
            for (int itemIndex = 0; itemIndex < section.getChildCount(); itemIndex++) {
                View rowView = section.getChildAt(itemIndex);
                if (!(rowView instanceof LinearLayout)) {
                    continue;
                }
                LinearLayout row = (LinearLayout) rowView;
                if (row.getChildCount() == 0 || !(row.getChildAt(0) instanceof TextView)) {
                    continue;
                }
                TextView title = (TextView) row.getChildAt(0);
                String label = title.getText().toString();
                // A row that was already rewritten gets only its vertical centring again. This
                // keeps repeated calls from adding a second value view.
                if (label.equals("跳过提示语")
                        && row.findViewWithTag("skip_hint_value") != null) {
                    title.setMinHeight(0);
                    title.setMinimumHeight(0);
                    title.setPadding(title.getPaddingLeft(), 0,
                            title.getPaddingRight(), 0);
                    RowAlignment.centerVertically(title);
                    break;
                }
                // The title must be "跳过提示语" (5 chars) followed by a full-width or ASCII colon at
                // index 5. For example, "跳过提示语：跳过" gives hint "跳过", and "跳过提示语：" gives an empty
                // hint.
                if (!label.startsWith("跳过提示语")
                        || label.length() <= 5
                        || (label.charAt(5) != '：' && label.charAt(5) != ':')) {
                    continue;
                }
                String hint = label.substring(6);
                RowAlignment.clear(section);
                // Walking backwards keeps removals from shifting the indices still to be checked.
                for (int childIndex = section.getChildCount() - 1;
                     childIndex >= 0;
                     childIndex--) {
                    View potentialChevron = section.getChildAt(childIndex);
                    if (RowAlignment.isChevron(potentialChevron)) {
                        section.removeViewAt(childIndex);
                    }
                }
                title.setText("跳过提示语");
                title.setMinHeight(0);
                title.setMinimumHeight(0);
                title.setPadding(title.getPaddingLeft(), 0,
                        title.getPaddingRight(), 0);
                RowAlignment.centerVertically(title);

                // An existing value view is reused, so only its text changes on later calls.
                TextView value = (TextView) row.findViewWithTag("skip_hint_value");
                if (value == null) {
                    value = new TextView(section.getContext());
                    value.setTag("skip_hint_value");
                    value.setTextColor(0xFF686E69);
                    value.setTextSize(13);
                    value.setPadding(0, CompactPages.dp(value, 2), 0, 0);
                    row.addView(value, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    value.setOnClickListener(new DialogDismissListener(section, 0));
                }
                value.setText(hint);
                section.setContentDescription("修改跳过提示语");
                // This stops at the first matching row in this section; other sections are still
                // scanned.
                break;
            }
        }
    }

    /**
     * Applies only the text sizes and spacing, without the switch and row sizing.
     */
    public static void typography(View view) {
        applyTextStyle(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                typography(group.getChildAt(index));
            }
        }
    }

    public static void applyCompactSizing(View view) {
        applyTextStyle(view);
        if (view instanceof Switch) {
            Switch switchView = (Switch) view;
            switchView.setSwitchMinWidth(CompactPages.dp(switchView, 44));
            switchView.setMinWidth(CompactPages.dp(switchView, 48));
            switchView.setMinimumWidth(CompactPages.dp(switchView, 48));
            switchView.setMinHeight(CompactPages.dp(switchView, 40));
            switchView.setMinimumHeight(CompactPages.dp(switchView, 40));
            switchView.setPadding(0, 0, 0, 0);
            // A ColorStateList uses the first matching state, so the empty fallback state must
            // stay last.
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_checked},
                    new int[0]
            };
            switchView.setThumbTintList(new ColorStateList(states,
                    new int[]{0xFF008577, 0xFFF0F2F1}));
            switchView.setTrackTintList(new ColorStateList(states,
                    new int[]{0xFF8CCBC1, 0xFFC4CCC9}));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            boolean hasControl = false;
            for (int index = 0; index < group.getChildCount(); index++) {
                // Only direct children count, so a control nested deeper does not pad this row.
                if (group.getChildAt(index) instanceof CompoundButton) {
                    hasControl = true;
                }
                applyCompactSizing(group.getChildAt(index));
            }
            // A horizontal row with a direct toggle gets 4 dp vertical padding, loses its
            // horizontal padding and is at least 48 dp tall.
            if (group instanceof LinearLayout
                    && ((LinearLayout) group).getOrientation() == LinearLayout.HORIZONTAL
                    && hasControl) {
                group.setPadding(0, CompactPages.dp(group, 4), 0, CompactPages.dp(group, 4));
                group.setMinimumHeight(CompactPages.dp(group, 48));
            }
        }
    }

    public static void applyTextStyle(View view) {
        if (!(view instanceof TextView) || view instanceof EditText || RowAlignment.isChevron(view)) {
            return;
        }
        TextView text = (TextView) view;
        boolean secondary = ThemePalette.secondary(text.getCurrentTextColor());
        // The size depends on the current text colour: the two accent colours get 14 sp, secondary
        // colours 13 sp and everything else 16 sp. Restyling after a colour change can therefore
        // change the size.
        text.setTextSize(text.getCurrentTextColor() == 0xFF008577
                || text.getCurrentTextColor() == 0xFF70D6C4
                ? 14 : (secondary ? 13 : 16));
        text.setIncludeFontPadding(false);
        if (!(text instanceof EditText)) {
            text.setLineSpacing(0, 1.08f);
        }
    }
}
