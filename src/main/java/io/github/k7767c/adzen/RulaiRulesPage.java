/*
 * Builds a scrollable list page of the stored rules, read through LocalData as a JSON array. With
 * a null pkg it groups every rule by its package and shows one row per app with a count; tapping a
 * row passes that package to the open callback. With a package, it lists that package's rules
 * under the chosen filter, with a thumbnail, a detail dialog and deletion. Every change (filter,
 * load more, toggle, delete) goes through render(), which rebuilds all child views and pushes the
 * new title to the listener. Rows are paged in steps of 40 through visibleLimit.
 */
package io.github.k7767c.adzen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 屏蔽规则页：未指定应用时按应用分组列出规则，否则列出该应用的规则。 */
final class RulaiRulesPage extends LinearLayout {
  private static final int INK = 0xff202421;
  private static final int GRAY = 0xff757975;
  private static final int GREEN = 0xff008577;
  /**
   * The position in this array is the value of filter: rules() maps 1 to 5 onto mode or enabled
   * checks, and 0 lets every rule through. The label also becomes the title prefix.
   */
  private static final String[] FILTERS = {"全部规则", "移除规则", "显示规则", "修改文字规则", "已启用", "已停用"};
  private final Activity activity;
  private final LocalData data;
  private final String pkg;
  private final Consumer<String> open;
  private final Runnable add;
  private final Runnable clear;
  /**
   * LruCache's default sizeOf counts entries, so this keeps at most 48 decoded bitmaps, keyed by
   * the encoded thumbnail string of the rule.
   */
  private final LruCache<String, Bitmap> thumbnails = new LruCache<>(48);
  private int filter;
  /**
   * Grows by 40 with each load-more press and goes back to 40 when the filter changes.
   */
  private int visibleLimit = 40;
  /**
   * Starts as null, so the first rules() call always parses the stored array.
   */
  private String cachedRaw;
  private JSONArray cachedRules = new JSONArray();
  /**
   * A no-op default, because the constructor calls render() before any listener can be set.
   */
  private Consumer<String> titleChanged = title -> {};

  RulaiRulesPage(Activity activity, LocalData data, String pkg, Consumer<String> open, Runnable add,
      Runnable clear) {
    super(activity);
    this.activity = activity;
    this.data = data;
    this.pkg = pkg;
    this.open = open;
    this.add = add;
    this.clear = clear;
    setOrientation(VERTICAL);
    setPadding(0, dp(8), 0, 0);
    render();
  }

  void setOnTitleChanged(Consumer<String> titleChanged) {
    this.titleChanged = titleChanged;
    // Pushes the current title at once, so the caller does not have to wait for the next render.
    titleChanged.accept(title());
  }

  String title() {
    if (pkg == null) {
      return "应用规则";
    }
    // The count is taken after filtering: with filter 4 and 3 of 5 rules enabled, this gives "已启用
    // (3)".
    return FILTERS[filter] + " (" + rules(true).size() + ")";
  }

  private void render() {
    // render() rebuilds from scratch, so old rows must be removed first or each refresh would
    // append duplicates.
    removeAllViews();
    if (pkg == null) {
      applications();
    } else {
      details();
    }
    titleChanged.accept(title());
  }

  private List<JSONObject> rules(boolean filtered) {
    List<JSONObject> out = new ArrayList<>();
    String raw = data.text("hide_rules", "[]");
    // The rules are parsed again only when the stored text differs from what was last parsed, so
    // repeated renders reuse cachedRules.
    if (!raw.equals(cachedRaw)) {
      cachedRules = data.hideRules();
      cachedRaw = raw;
    }
    JSONArray rules = cachedRules;
    for (int index = 0; index < rules.length(); index++) {
      JSONObject rule = rules.optJSONObject(index);
      // Entries that are not objects are skipped. With a null pkg, rules from every package pass
      // this check.
      if (rule == null || pkg != null && !pkg.equals(rule.optString("package"))) {
        continue;
      }
      // A rule without a mode counts as a remove rule, and one without an enabled flag counts as
      // enabled. The detail rows use the same defaults.
      String mode = rule.optString("mode", "hide");
      boolean active = rule.optBoolean("enabled", true);
      boolean match;
      switch (filter) {
        case 1:
          match = mode.equals("hide");
          break;
        case 2:
          match = mode.equals("show");
          break;
        case 3:
          match = mode.equals("text");
          break;
        case 4:
          match = active;
          break;
        case 5:
          match = !active;
          break;
        default:
          match = true;
      }
      // Passing false ignores the filter entirely; grouping and clear-all rely on this to see
      // every rule of the scope.
      if (!filtered || match) {
        out.add(rule);
      }
    }
    return out;
  }

  private void onClearClicked(View view) {
    clear.run();
  }

  private void applications() {
    // LinkedHashMap keeps packages in the order they first appear, and merge counts them: rules
    // for a, b, a give a=2, b=1.
    Map<String, Integer> groups = new LinkedHashMap<>();
    for (JSONObject rule : rules(false)) {
      groups.merge(rule.optString("package"), 1, Integer::sum);
    }
    int shown = 0;
    for (Map.Entry<String, Integer> group : groups.entrySet()) {
      // The post-increment lets entries 0 to 39 through at the default limit, and the 41st entry
      // stops the loop.
      if (shown++ >= visibleLimit) {
        break;
      }
      String targetPackage = group.getKey();
      LinearLayout app = row();
      app.setMinimumHeight(dp(60));
      app.setPadding(0, dp(10), 0, dp(10));
      app.addView(icon(targetPackage), new LayoutParams(dp(36), dp(36)));
      LinearLayout appText = column();
      appText.setPadding(dp(16), 0, 0, 0);
      TextView name = text(targetPackage, 18, INK);
      AppIconLoader.get(activity).bindLabel(name, targetPackage);
      name.setSingleLine();
      name.setEllipsize(TextUtils.TruncateAt.END);
      appText.addView(name);
      appText.addView(text(group.getValue() + "个", 14, INK));
      app.addView(appText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
      TextView arrow = text("›", 26, GRAY);
      arrow.setGravity(Gravity.CENTER);
      app.addView(arrow, new LayoutParams(dp(28), dp(48)));
      app.setContentDescription("查看屏蔽应用规则 " + targetPackage);
      app.setOnClickListener(view -> open.accept(targetPackage));
      ripple(app);
      addView(app, new LayoutParams(-1, -2));
      // This branch runs only when pkg is null, so the inset here is always 42.
      UiStyle.divider(this, pkg == null ? 42 : 58);
    }
    if (groups.size() > visibleLimit) {
      // With 55 groups and a limit of 40, the button reports 15 remaining.
      loadMore(groups.size() - visibleLimit);
    }
    if (groups.isEmpty()) {
      empty("暂无应用规则，请在目标应用中点选控件添加");
    }
  }

  private void details() {
    List<JSONObject> values = rules(true);
    if (values.isEmpty()) {
      // Separates a package with no rules at all from one whose rules the current filter excludes.
      empty(filter == 0 ? "暂无规则" : "没有符合筛选条件的规则");
      return;
    }
    // Math.min keeps subList inside the list when there are fewer rules than the limit.
    for (JSONObject rule : values.subList(0, Math.min(visibleLimit, values.size()))) {
      LinearLayout item = row();
      item.setMinimumHeight(dp(92));
      item.setPadding(0, dp(14), 0, dp(14));
      item.addView(thumbnail(rule), new LayoutParams(dp(50), dp(52)));
      LinearLayout text = column();
      text.setPadding(dp(8), 0, 0, 0);
      TextView title = text("[" + operation(rule) + "] 依附界面: " + simpleActivity(rule.optString("activity")),
          18, INK);
      title.setSingleLine();
      title.setEllipsize(TextUtils.TruncateAt.END);
      text.addView(title);
      TextView type = text("控件类型: " + className(rule), 17, GRAY);
      type.setMaxLines(2);
      type.setEllipsize(TextUtils.TruncateAt.END);
      text.addView(type);
      item.addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
      // Disabled rules are drawn at half opacity.
      item.setAlpha(rule.optBoolean("enabled", true) ? 1f : 0.5f);
      item.setContentDescription("查看屏蔽规则 " + rule.optString("id"));
      item.setOnClickListener(view -> showRule(rule));
      // Returning true consumes the long press, so the click listener does not also open the
      // detail dialog.
      item.setOnLongClickListener(view -> {
        ThemeController.show(new AlertDialog.Builder(activity)
            .setMessage("删除这条专属规则？").setNegativeButton("取消", null)
            .setPositiveButton("删除", (d, which) -> {
              try {
                data.removeHide(rule.optString("id"));
                // Re-renders only after the removal succeeds; on failure the list stays as it was
                // and a toast is shown.
                render();
              } catch (JSONException error) {
                failed();
              }
            }));
        return true;
      });
      ripple(item);
      addView(item, new LayoutParams(-1, -2));
      UiStyle.divider(this, pkg == null ? 42 : 58);
    }
    if (values.size() > visibleLimit) {
      loadMore(values.size() - visibleLimit);
    }
  }

  private void loadMore(int remaining) {
    Button more = new Button(activity);
    more.setText("继续加载（剩余 " + remaining + " 项）");
    more.setContentDescription("继续加载屏蔽规则");
    UiStyle.polish(more);
    addView(more, new LayoutParams(-1, -2));
    more.setOnClickListener(view -> {
      // The whole list is rebuilt with the larger limit. Thumbnails of rows already seen come from
      // the cache instead of being decoded again.
      visibleLimit += 40;
      render();
    });
  }

  void showFilter() {
    ThemeController.show(new AlertDialog.Builder(activity)
        .setTitle("筛选规则").setSingleChoiceItems(FILTERS, filter, (dialog, index) -> {
          // A new filter shows its first 40 matches, so the limit is reset before rendering.
          filter = index;
          visibleLimit = 40;
          dialog.dismiss();
          render();
        }).setNegativeButton("取消", null));
  }

  void showMenu(View anchor) {
    PopupMenu menu = new PopupMenu(activity, anchor);
    menu.getMenu().add("添加规则").setOnMenuItemClickListener(item -> {
      add.run();
      return true;
    });
    menu.getMenu().add("启用此应用全部规则").setOnMenuItemClickListener(item -> {
      setAll(true);
      return true;
    });
    menu.getMenu().add("停用此应用全部规则").setOnMenuItemClickListener(item -> {
      setAll(false);
      return true;
    });
    menu.getMenu().add("清空此应用规则").setOnMenuItemClickListener(item -> {
      ThemeController.show(new AlertDialog.Builder(activity)
          .setMessage("清空此应用的全部屏蔽规则？").setNegativeButton("取消", null)
          .setPositiveButton("清空", (dialog, which) -> {
            try {
              // rules(false) ignores the filter, so every rule in this page's package scope is
              // removed one id at a time. An exception ends the loop and shows the toast instead
              // of rendering.
              for (JSONObject rule : rules(false)) {
                data.removeHide(rule.optString("id"));
              }
              render();
            } catch (JSONException error) {
              failed();
            }
          }));
      return true;
    });
    menu.show();
  }

  private void setAll(boolean enabled) {
    try {
      // The whole package is switched in one call with pkg, not rule by rule.
      data.setNativePackageEnabled(pkg, enabled);
      render();
    } catch (JSONException error) {
      failed();
    }
  }

  private void showRule(JSONObject rule) {
    LinearLayout body = column();
    body.setPadding(dp(20), dp(8), dp(20), dp(8));
    TextView details = text("依附界面："
        + value(rule, "activity") + "\n控件类型：" + className(rule)
        + "\n控件文字：" + value(rule, "text")
        + "\n资源 ID：" + value(rule, "viewId")
        + "\n控件路径：" + value(rule, "path")
        + (rule.optString("mode").equals("text") ? "\n替换为：" + rule.optString("replacement") : ""), 14, GRAY);
    details.setTextIsSelectable(true);
    body.addView(details);
    Switch enabled = new Switch(activity);
    enabled.setText("启用此规则");
    enabled.setMinHeight(dp(48));
    enabled.setContentDescription("启用此规则 " + rule.optString("id"));
    enabled.setChecked(rule.optBoolean("enabled", true));
    body.addView(enabled);
    // The listener is attached after setChecked, so showing the saved state does not write it
    // back.
    enabled.setOnCheckedChangeListener((button, checked) -> {
      try {
        data.setNativeRuleEnabled(rule.optString("id"), checked);
        render();
      } catch (JSONException | IllegalArgumentException error) {
        failed();
      }
    });
    // The neutral button gets a null listener here. Its real handler is set after showing, because
    // a listener given to the builder would close the dialog on every press, before the
    // confirmation.
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle("[" + operation(rule) + "] 规则详情").setView(UiStyle.form(body))
        .setPositiveButton("关闭", null).setNeutralButton("删除规则", null).create();
    // getButton returns the button only once the dialog is shown, which is why this runs in the
    // show listener. The detail dialog is dismissed only after a confirmed deletion succeeds.
    dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
        .setOnClickListener(view -> ThemeController.show(new AlertDialog.Builder(activity)
            .setMessage("删除这条屏蔽规则？").setNegativeButton("取消", null)
            .setPositiveButton("删除", (confirm, which) -> {
              try {
                data.removeHide(rule.optString("id"));
                dialog.dismiss();
                render();
              } catch (JSONException error) {
                failed();
              }
            }))));
    ThemeController.show(dialog);
  }

  private ImageView thumbnail(JSONObject rule) {
    ImageView image = new ImageView(activity);
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    String encoded = rule.optString("thumbnail");
    Bitmap bitmap = thumbnails.get(encoded);
    if (bitmap == null) {
      bitmap = RulaiThumbnail.decode(encoded);
      // Only successful decodes are cached, so a thumbnail that fails to decode is tried again on
      // each render.
      if (bitmap != null) {
        thumbnails.put(encoded, bitmap);
      }
    }
    if (bitmap != null) {
      image.setImageBitmap(bitmap);
      image.setContentDescription("控件预览 " + rule.optString("id"));
    } else {
      image.setImageResource(android.R.drawable.ic_menu_gallery);
      // A gray tint marks the generic placeholder when a rule has no usable preview.
      image.setImageTintList(ColorStateList.valueOf(0xffa0a4a8));
      image.setContentDescription("控件暂无预览 " + rule.optString("id"));
    }
    // Remove rules get a translucent red overlay with a border, drawn as a foreground over
    // whichever image was set.
    if (rule.optString("mode", "hide").equals("hide")) {
      GradientDrawable drawable = new GradientDrawable();
      drawable.setColor(0x33ff3b30);
      drawable.setStroke(dp(1), 0xfff14e59);
      image.setForeground(drawable);
    }
    return image;
  }

  private String operation(JSONObject rule) {
    // Any mode other than show or text is labelled as a remove rule, which matches the "hide"
    // default.
    switch (rule.optString("mode", "hide")) {
      case "show":
        return "显示";
      case "text":
        return "修改";
      default:
        return "移除";
    }
  }

  private String simpleActivity(String value) {
    // An empty activity is shown with the label for all screens.
    if (value.isEmpty()) {
      return "全部界面";
    }
    int index = value.lastIndexOf('.');
    // Keeps the part after the last dot: "com.example.MainActivity" gives "MainActivity", and a
    // value without a dot is returned unchanged.
    return index < 0 ? value : value.substring(index + 1);
  }

  private String className(JSONObject rule) {
    // Reads "class" first, then "viewClass", and falls back to a placeholder when both are empty.
    String out = rule.optString("class");
    if (out.isEmpty()) {
      out = rule.optString("viewClass");
    }
    return out.isEmpty() ? "未记录" : out;
  }

  private String value(JSONObject rule, String key) {
    String out = rule.optString(key);
    // Empty fields show a placeholder, so the detail text never has a blank value after its label.
    return out.isEmpty() ? "未指定" : out;
  }

  private String name(String packageName) {
    try {
      return activity.getPackageManager().getApplicationLabel(
          activity.getPackageManager().getApplicationInfo(packageName, 0)).toString();
    } catch (PackageManager.NameNotFoundException ignored) {
      return packageName;
    }
  }

  private ImageView icon(String app) {
    ImageView image = new ImageView(activity);
    AppIconLoader.get(activity).bind(image, app);
    return image;
  }

  private void section(String text) {
    TextView header = text(text, 16, GREEN);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setMinHeight(dp(40));
    addView(header, new LayoutParams(-1, -2));
  }

  private void empty(String value) {
    TextView text = text(value, 15, GRAY);
    text.setPadding(0, dp(22), 0, dp(22));
    addView(text);
  }

  private void failed() {
    Toast.makeText(activity, "规则保存失败，请重试", Toast.LENGTH_SHORT).show();
  }

  private LinearLayout row() {
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    return row;
  }

  private LinearLayout column() {
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(VERTICAL);
    return layout;
  }

  private TextView text(String value, int sp, int color) {
    TextView text = new TextView(activity);
    text.setText(value);
    UiStyle.text(text, sp, color);
    return text;
  }

  private void ripple(View view) {
    TypedValue value = new TypedValue();
    // Resolves the theme's selectable background, so rows get the platform touch feedback of the
    // current theme.
    activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
    view.setBackgroundResource(value.resourceId);
  }

  private void divider(LinearLayout layout) {
    View line = new View(activity);
    ThemeController.backgroundColor(line, 0xffe5e7e9);
    layout.addView(line, new LayoutParams(-1, 1));
  }

  /**
   * Draws a funnel: a full-width top edge narrows to a stem that covers 38% to 62% of the width
   * from mid-height down. In 24 by 24 bounds, the stem runs from x 9.12 to 14.88, starting at y
   * 12.
   */
  static Drawable filterIcon() {
    return new Drawable() {
      // One Paint serves every draw and keeps the alpha and color filter that the host sets.
      private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

      @Override
      public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float left = bounds.left;
        float top = bounds.top;
        float width = bounds.width();
        float height = bounds.height();
        Path path = new Path();
        path.moveTo(left, top);
        path.lineTo(left + width, top);
        path.lineTo(left + width * 0.62f, top + height * 0.5f);
        path.lineTo(left + width * 0.62f, top + height);
        path.lineTo(left + width * 0.38f, top + height);
        path.lineTo(left + width * 0.38f, top + height * 0.5f);
        path.close();
        // setColor also sets the alpha, so the alpha given through setAlpha is kept across it.
        int alpha = paint.getAlpha();
        paint.setColor(INK);
        paint.setAlpha(alpha);
        canvas.drawPath(path, paint);
      }

      @Override
      public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
      }

      @Override
      public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
      }

      @Override
      public int getOpacity() {
        // Reported as translucent, because the shape leaves transparent corners and edges with
        // partial alpha.
        return PixelFormat.TRANSLUCENT;
      }
    };
  }

  private int dp(int value) {
    // Converts dp to pixels with rounding: at density 2.75, 8 dp gives 22 px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

}
