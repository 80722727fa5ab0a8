/*
 * Applies one shared look to Android views. The main entry point, polish, walks a view tree
 * depth-first. It restyles edit fields, compound buttons and plain buttons with fixed sizes,
 * padding, margins and rounded backgrounds. After a view's children are done, it hands that view
 * to RowAlignment and ThemeController. Smaller helpers convert dp to pixels, snap text sizes to
 * fixed steps, skip redundant setText calls and append thin divider lines.
 */
package io.github.k7767c.adzen;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

final class UiStyle {
  /**
   * Divider colour as ARGB; divider passes it through ThemeController rather than setting it
   * directly.
   */
  static final int LINE = 0xffe5e7e9;

  private UiStyle() {}

  /**
   * Converts dp to pixels with the view's display density, rounded to the nearest pixel; for
   * example, 48 dp at density 2.75 gives 132 px.
   */
  static int dp(View view, int value) {
    return Math.round(value * view.getResources().getDisplayMetrics().density);
  }

  static void update(TextView view, CharSequence text) {
    // TextUtils.equals compares content, so an unchanged value skips setText and the relayout it
    // can trigger.
    if (!TextUtils.equals(view.getText(), text)) view.setText(text);
  }

  /**
   * Sizes are in sp, the default unit of setTextSize(float); 16 becomes 15 and 21 becomes 20,
   * while anything above 22 passes through unchanged.
   */
  static void text(TextView view, int size, int color) {
    // Snap the requested size to one of the fixed type steps.
    if (size <= 14) size = 13;
    else if (size <= 16) size = 15;
    else if (size <= 18) size = 17;
    else if (size <= 22) size = 20;
    view.setTextSize(size);
    ThemeController.textColor(view, color);
    // Adds 2 dp of extra spacing per line and keeps the multiplier at 1.
    view.setLineSpacing(dp(view, 2), 1f);
  }

  static void divider(LinearLayout layout, int inset) {
    View line = new View(layout.getContext());
    ThemeController.backgroundColor(line, LINE);
    line.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 1);
    params.setMarginStart(dp(layout, inset));
    layout.addView(line, params);
  }

  /**
   * Lets a freshly built view be styled inside an expression and returned with its own static
   * type.
   */
  static <T extends View> T form(T view) {
    polish(view);
    return view;
  }

  static void polish(View view) {
    if (view instanceof EditText) {
      EditText edit = (EditText) view;
      edit.setTextSize(16);
      edit.setMinHeight(dp(view, 48));
      edit.setPadding(dp(view, 12), dp(view, 10), dp(view, 12), dp(view, 10));
      ViewGroup.LayoutParams params = view.getLayoutParams();
      if (params instanceof LinearLayout.LayoutParams) {
        LinearLayout.LayoutParams linear = (LinearLayout.LayoutParams) params;
        // Margins are only ever raised: a larger existing margin is kept. setLayoutParams
        // re-applies the change. Views without LinearLayout params, including ones not yet
        // attached, keep their margins.
        linear.topMargin = Math.max(linear.topMargin, dp(view, 8));
        linear.bottomMargin = Math.max(linear.bottomMargin, dp(view, 8));
        edit.setLayoutParams(linear);
      }
      GradientDrawable input = new GradientDrawable();
      input.setColor(0xffffffff);
      input.setCornerRadius(dp(view, 10));
      // The stroke width is 1 raw pixel, not dp.
      input.setStroke(1, 0xffd9dde0);
      edit.setBackground(input);
    } else if (view instanceof CompoundButton) {
      CompoundButton button = (CompoundButton) view;
      button.setTextSize(17);
      ThemeController.textColor(button, 0xff202421);
      button.setMinHeight(dp(view, 48));
      button.setCompoundDrawablePadding(dp(view, 12));
    } else if (view instanceof Button) {
      Button button = (Button) view;
      button.setTextSize(15);
      button.setAllCaps(false);
      button.setMinHeight(dp(view, 48));
      // Both the TextView and the View minimum heights are set, because measurement enforces each
      // one separately.
      button.setMinimumHeight(dp(view, 48));
      button.setPadding(dp(view, 12), dp(view, 10), dp(view, 12), dp(view, 10));
      ViewGroup.LayoutParams params = view.getLayoutParams();
      if (params instanceof LinearLayout.LayoutParams) {
        LinearLayout.LayoutParams linear = (LinearLayout.LayoutParams) params;
        linear.topMargin = Math.max(linear.topMargin, dp(view, 6));
        linear.bottomMargin = Math.max(linear.bottomMargin, dp(view, 6));
        button.setLayoutParams(linear);
      }
      GradientDrawable radius = new GradientDrawable();
      radius.setColor(0xffeceff0);
      radius.setCornerRadius(dp(view, 10));
      button.setBackground(
          new RippleDrawable(ColorStateList.valueOf(0x20008577), radius, null));
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      // Recursion runs before the steps below, so every child is styled before its parent's
      // header, alignment and theme steps run.
      for (int i = 0; i < group.getChildCount(); i++) polish(group.getChildAt(i));
    }
    // compactHeader runs only after the page's children have been polished.
    if (view instanceof BajieAppListPage) ((BajieAppListPage) view).compactHeader();
    RowAlignment.apply(view);
    ThemeController.applySingle(view);
  }
}
