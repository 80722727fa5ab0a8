/*
 * Captures a tapped on-screen control as a Bundle snapshot, turns snapshots into exact-match skip
 * rules, and runs the two dialogs that let the user pick a captured control and save a rule for
 * it. show keeps the candidates from one window and builds a snapshot and a label for each visible
 * one. It then computes each candidate's region and asks RulaiWindowCapture for a screenshot, and
 * when that returns it restores the window and opens the frozen picker. Picking an item opens an
 * edit dialog whose Save writes the title, enabled flag and action into a copy of the snapshot and
 * runs rule again to validate it before passing it to saved.
 */
package io.github.k7767c.adzen;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import io.github.k7767c.adzen.engine.GkdCondition;
import io.github.k7767c.adzen.engine.NativeRule;
import io.github.k7767c.adzen.engine.Rule;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONObject;

final class RulaiPopupCapture {
  private RulaiPopupCapture() {}

  /**
   * Throws IllegalArgumentException for system chrome, for views NativeViewBlocker cannot
   * transform, and for views whose window root carries the tool-window tag. "popup" is true when
   * the view lives outside the activity's decor window or RulaiPopupTarget finds an embedded
   * container; popupTarget holds that container encoded. The closing rule call discards its result
   * and only makes missing or oversized fields fail at capture time.
   */
  static Bundle snapshot(Activity activity, View root) {
    if (RulaiPopupTarget.systemChrome(root) || !NativeViewBlocker.canTransform(root) || "io.github.example.adzen.rulai.tool-window".equals(root.getRootView().getTag()))
      throw new IllegalArgumentException("此控件不支持快照抓取");
    Bundle snapshot = new Bundle();
    snapshot.putString("activity", activity.getClass().getName());
    snapshot.putString("class", root.getClass().getName());
    snapshot.putString("path", NativeViewBlocker.path(root));
    snapshot.putBoolean("textView", root instanceof TextView);
    View embedded = RulaiPopupTarget.embedded(root, activity.getWindow().getDecorView());
    snapshot.putBoolean("popup", root.getRootView() != activity.getWindow().getDecorView() || embedded != null);
    snapshot.putString("popupTarget", RulaiPopupTarget.encode(embedded));
    snapshot.putString("text", root instanceof TextView t ? t.getText().toString() : "");
    snapshot.putString("viewId", NativeViewBlocker.resourceName(root));
    snapshot.putString("desc", root.getContentDescription() != null ? root.getContentDescription().toString() : "");
    rule(activity.getPackageName(), snapshot);
    return snapshot;
  }

  /**
   * Builds a selector from the snapshot, for example class android.widget.Button with text "Skip"
   * becomes *[className="android.widget.Button"][text="Skip"]. className is always included, while
   * id, text and desc are added only when non-empty.
   */
  static Rule rule(String packageName, Bundle snapshot) {
    String activity = value(snapshot, "activity", 256), className = value(snapshot, "class", 256);
    String text = value(snapshot, "text", 160), viewId = value(snapshot, "viewId", 256), desc = value(snapshot, "desc", 160);
    // These ids are the bar backgrounds and the page content root, which would match the whole
    // screen instead of one control.
    if (viewId.equals("android:id/navigationBarBackground") || viewId.equals("android:id/statusBarBackground") || viewId.equals("android:id/content"))
      throw new IllegalArgumentException("这是系统栏或页面根容器，请重新点选弹窗内容");
    // At least one of text, resource id or description must be present, or the selector would
    // match every view of that class.
    if (activity.isBlank() || className.isBlank() || (text.isBlank() && viewId.isBlank() && desc.isBlank()))
      throw new IllegalArgumentException("控件缺少页面、类型、文字、描述或资源 ID，不能生成精确规则");
    StringBuilder selector = new StringBuilder("*");
    term(selector, "className", className);
    if (!viewId.isEmpty()) term(selector, "id", viewId);
    if (!text.isEmpty()) term(selector, "text", text);
    if (!desc.isEmpty()) term(selector, "desc", desc);
    // The condition is limited to the captured package and to the single recorded activity.
    var gkd = new GkdCondition(packageName, selector.toString(), List.of(activity), List.of(), 0, 0, "activity", List.of());
    // nameUUIDFromBytes is deterministic, so capturing the same control on the same page yields
    // the same rule id again.
    String id = "capture:" + UUID.nameUUIDFromBytes((packageName + "\n" + activity + "\n" + selector).getBytes(StandardCharsets.UTF_8));
    // A stored "title" wins; otherwise the prefix depends on popup, followed by the first
    // non-blank of text, desc and viewId, and the result is cut to 120 characters.
    String title = snapshot.getString("title", (snapshot.getBoolean("popup", false) ? "弹窗快照 · " : "页面控件快照 · ") + (!text.isBlank() ? text : !desc.isBlank() ? desc : viewId));
    if (title.length() > 120) title = title.substring(0, 120);
    String action = snapshot.getString("action", "click");
    // With no "action" key the default is click, which is how the picker builds its initial title
    // before the user chooses a mode.
    if (!Set.of("click", "hide", "popup").contains(action)) throw new IllegalArgumentException("不支持的快照操作");
    if (action.equals("popup") && !snapshot.getBoolean("popup", false))
      throw new IllegalArgumentException("未识别弹层容器，请先点选弹层内容或通过结构定位选择弹层容器");
    // Click needs no NativeRule. Hide and popup match by text for TextView snapshots and by
    // description otherwise, and only popup carries the encoded popup container.
    var nativeRule = action.equals("click") ? null : new NativeRule(id, packageName, snapshot.getBoolean("textView", false) ? text : desc,
        viewId, action, action.equals("popup") ? value(snapshot, "popupTarget", 1000) : "", activity, value(snapshot, "path", 1024), className);
    // The 2000 and 1 correspond to the 2-second cooldown and once-per-page-entry limit that the
    // edit dialog's summary shows; enabled defaults to false.
    return new Rule(id, packageName, title, text, viewId, snapshot.getBoolean("enabled", false), 2000, 1, true,
        gkd, nativeRule);
  }

  /**
   * A missing key reads as an empty string, and an over-long value rejects the whole snapshot
   * instead of being truncated.
   */
  private static String value(Bundle snapshot, String key, int max) {
    String result = snapshot.getString(key, "");
    if (result.length() > max) throw new IllegalArgumentException("快照字段过长：" + key);
    return result;
  }

  /**
   * JSONObject.quote wraps the value in double quotes and escapes quotes and backslashes inside
   * it.
   */
  private static void term(StringBuilder selector, String name, String value) {
    selector.append('[').append(name).append('=').append(JSONObject.quote(value)).append(']');
  }

  /**
   * Returns the target's visible bounds as fractions of root's size, for example root at window
   * offset (0,100) sized 1080x2000 and visible rect (540,1100,1080,1600) gives (0.5,0.5,1.0,0.75).
   * An empty RectF comes back when root is null or zero-sized or the target has no visible area.
   */
  static RectF region(View target, View root) {
    Rect rect = new Rect(); int[] offset = new int[2];
    if (root == null || root.getWidth() <= 0 || root.getHeight() <= 0 || !target.getGlobalVisibleRect(rect)) return new RectF();
    root.getLocationInWindow(offset);
    return new RectF((rect.left - offset[0]) / (float) root.getWidth(), (rect.top - offset[1]) / (float) root.getHeight(),
        (rect.right - offset[0]) / (float) root.getWidth(), (rect.bottom - offset[1]) / (float) root.getHeight());
  }

  /**
   * Draws on a mutable ARGB_8888 copy so the shared preview bitmap stays unmarked. The stroke is
   * 1/128 of the shorter side with a 2px minimum, so a 1080-wide image gets about 8.4px.
   */
  static Bitmap mark(Bitmap image, RectF area) {
    if (image == null) return null;
    Bitmap marked = image.copy(Bitmap.Config.ARGB_8888, true);
    if (marked == null) return null;
    Canvas canvas = new Canvas(marked); Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.RED); paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(Math.max(2f, Math.min(marked.getWidth(), marked.getHeight()) / 128f));
    canvas.drawRect(new RectF(area.left * marked.getWidth(), area.top * marked.getHeight(),
        area.right * marked.getWidth(), area.bottom * marked.getHeight()), paint);
    return marked;
  }

  /**
   * Scrolling keeps the long summary, radio group and checkbox reachable on short screens.
   */
  private static View scrollForm(Activity activity, LinearLayout form) {
    ScrollView scroller = new ScrollView(activity); scroller.addView(UiStyle.form(form)); return scroller;
  }

  /**
   * Shows the bitmap fit-centered at 65% of display height in a dialog that only has a close
   * button.
   */
  private static void enlarge(Activity activity, Bitmap image, Consumer<AlertDialog> openDialog) {
    ImageView enlarged = new ImageView(activity); enlarged.setImageBitmap(image);
    enlarged.setScaleType(ImageView.ScaleType.FIT_CENTER);
    LinearLayout form = new LinearLayout(activity);
    form.addView(enlarged, new LinearLayout.LayoutParams(-1, (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.65)));
    openDialog.accept(new AlertDialog.Builder(activity).setTitle("页面快照").setView(form).setPositiveButton("关闭", null).create());
  }

  static void show(Activity activity, List<View> recordedCandidates, View pickedView, Consumer<AlertDialog> openDialog,
      Consumer<View> treeSelect, Consumer<Bundle> saved, Runnable restoreWindow) {
    List<View> snapshots = new ArrayList<>(recordedCandidates);
    boolean usingRecordedCandidates = !snapshots.isEmpty();
    if (usingRecordedCandidates) {
      // Uses the window of pickedView if it was recorded, otherwise the window of the last
      // recorded candidate, and drops candidates from other windows so every region and the one
      // screenshot share a single root.
      View root = snapshots.contains(pickedView) ? pickedView.getRootView() : snapshots.get(snapshots.size() - 1).getRootView();
      snapshots.removeIf(candidate -> candidate.getRootView() != root);
    } else if (pickedView != null) snapshots.add(pickedView);
    List<Bundle> bundles = new ArrayList<>(); List<View> views = new ArrayList<>(); List<String> labels = new ArrayList<>();
    View captureRoot = null;
    for (View candidate : snapshots) {
      if (!candidate.isShown()) continue;
      // Candidates that snapshot rejects are skipped silently, so they never appear in the list.
      try {
        Bundle bundle = snapshot(activity, candidate);
        String text = bundle.getString("text", "");
        if (text.isBlank()) text = bundle.getString("desc", "");
        if (text.isBlank()) text = bundle.getString("viewId", "");
        labels.add(text + "\n" + candidate.getClass().getSimpleName());
        bundles.add(bundle); views.add(candidate);
        // Within one window every kept candidate has the same root, so the first one decides what
        // gets captured.
        if (captureRoot == null) captureRoot = candidate.getRootView();
        // The candidate list stops at 120 entries.
        if (bundles.size() >= 120) break;
      } catch (IllegalArgumentException ignored) {}
    }
    // With nothing capturable the window is still restored before returning, just as on the
    // capture path.
    if (bundles.isEmpty()) { Toast.makeText(activity, "未找到可抓取的原生弹层控件；系统栏已过滤。请点选弹层内容后重试", Toast.LENGTH_LONG).show(); restoreWindow.run(); return; }
    List<RectF> regions = new ArrayList<>();
    // Regions are taken in the same order as bundles, views and labels, so one index addresses all
    // four lists.
    for (View candidate : views) regions.add(region(candidate, captureRoot));
    RulaiWindowCapture.capture(activity, captureRoot, result -> {
      // The window is restored before the lifecycle check, so it comes back even when the dialog
      // is not shown.
      restoreWindow.run();
      if (activity.isFinishing() || activity.isDestroyed()) return;
      showFrozen(activity, usingRecordedCandidates, bundles, views, labels, regions, result, openDialog, treeSelect, saved);
    });
  }

  /**
   * bundles, views, labels and regions are parallel lists, and the list row index picks the same
   * entry from each.
   */
  private static void showFrozen(Activity activity, boolean usingRecordedCandidates, List<Bundle> bundles, List<View> views,
      List<String> labels, List<RectF> regions, RulaiWindowCapture.Result result, Consumer<AlertDialog> openDialog,
      Consumer<View> treeSelect, Consumer<Bundle> saved) {
    LinearLayout list = new LinearLayout(activity); list.setOrientation(LinearLayout.VERTICAL);
    TextView hint = new TextView(activity);
    hint.setText(usingRecordedCandidates ? "已冻结当前弹窗快照。选择关闭按钮生成专属规则，不会自动点击。" : "未检测到独立弹窗，已抓取当前选中控件。请确认它属于目标弹窗。");
    hint.setPadding(24, 12, 24, 12); list.addView(hint);
    Bitmap image = result.image();
    if (image != null) {
      ImageView preview = new ImageView(activity); preview.setImageBitmap(image); preview.setAdjustViewBounds(true);
      preview.setMaxHeight(Math.round(140 * activity.getResources().getDisplayMetrics().density));
      preview.setContentDescription("完整页面快照预览，点击放大"); preview.setOnClickListener(view -> enlarge(activity, image, openDialog));
      list.addView(preview, new LinearLayout.LayoutParams(-1, -2));
    }
    // Without a screenshot, the capture error takes the preview's place.
    if (image == null) { TextView error = new TextView(activity); error.setText(result.error()); error.setPadding(24, 12, 24, 12); list.addView(error); }
    ListView candidates = new ListView(activity);
    candidates.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, labels));
    list.addView(candidates, new LinearLayout.LayoutParams(-1, Math.round(260 * activity.getResources().getDisplayMetrics().density)));
    AlertDialog picker = new AlertDialog.Builder(activity).setTitle("快照抓取 · 选择弹窗控件").setView(list).setNegativeButton("取消", null).create();
    candidates.setOnItemClickListener((parent, view, index, id) -> {
      // The bundle is copied so that title, action and enabled edits from a cancelled edit do not
      // carry over to the next pick of the same row.
      Bundle bundle = new Bundle(bundles.get(index)); treeSelect.accept(views.get(index));
      LinearLayout form = new LinearLayout(activity); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(24, 0, 24, 0);
      EditText title = new EditText(activity); title.setSingleLine(); title.setHint("专属规则名称");
      title.setText(rule(activity.getPackageName(), bundle).title()); form.addView(title);
      // mark returns null when there is no screenshot, and then no thumbnail is added.
      Bitmap marked = mark(image, regions.get(index));
      if (marked != null) {
        ImageView thumb = new ImageView(activity); thumb.setImageBitmap(marked); thumb.setContentDescription("红框标示当前快照控件，点击放大");
        thumb.setOnClickListener(ignored -> enlarge(activity, marked, openDialog)); thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
        form.addView(thumb, new LinearLayout.LayoutParams(-1, Math.round(140 * activity.getResources().getDisplayMetrics().density)));
      }
      TextView summary = new TextView(activity);
      if (image == null) summary.setText(result.error() + "\n");
      summary.append("仅匹配当前应用及页面\n" + bundle.getString("activity") + "\n文字：" + bundle.getString("text")
          + "\n描述：" + bundle.getString("desc") + "\n资源 ID：" + bundle.getString("viewId")
          + "\n自动点击冷却 2 秒，每次进入页面最多 1 次；屏蔽操作需要屏蔽与 LSPosed");
      // An empty popupTarget with popup set means a separate window; a non-empty one means a
      // container embedded in the page.
      summary.append(bundle.getBoolean("popup", false) ? "\n已识别：" + (bundle.getString("popupTarget", "").isEmpty() ? "独立弹窗" : "页面内底部弹层") : "\n当前选中的是页面控件，未识别它所属的弹层容器。请先让弹窗出现，再点选弹窗里的内容或关闭按钮。为避免隐藏整个应用，本项不可用。");
      form.addView(summary);
      RadioGroup mode = new RadioGroup(activity); String[] modeLabels = {"自动点击", "屏蔽选中 View（需要 LSPosed）", "屏蔽整个弹窗（需要 LSPosed）"};
      int[] modeIds = {View.generateViewId(), View.generateViewId(), View.generateViewId()};
      // The whole-popup option is disabled unless popup is set, which matches rule's rejection of
      // the popup action without it.
      for (int item = 0; item < 3; item++) { RadioButton button = new RadioButton(activity); button.setId(modeIds[item]); button.setText(modeLabels[item]); button.setEnabled(item != 2 || bundle.getBoolean("popup", false)); mode.addView(button); }
      mode.check(modeIds[0]); form.addView(mode);
      CheckBox enable = new CheckBox(activity); enable.setText("保存后启用此规则"); form.addView(enable);
      AlertDialog edit = new AlertDialog.Builder(activity).setTitle("保存到自动跳过专属规则").setView(scrollForm(activity, form))
          .setNegativeButton("取消", null).setPositiveButton("保存", null).create();
      // The Save listener is replaced after the dialog is shown because the button exists only
      // then, and the replacement keeps the dialog open when validation fails.
      edit.setOnShowListener(ignored -> edit.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> {
        try {
          bundle.putString("title", title.getText().toString().trim()); bundle.putBoolean("enabled", enable.isChecked());
          // The first button is checked at creation, so unmatched ids fall through to click.
          bundle.putString("action", mode.getCheckedRadioButtonId() == modeIds[2] ? "popup" : mode.getCheckedRadioButtonId() == modeIds[1] ? "hide" : "click");
          // Validation errors appear on the title field; on success the bundle goes to saved and
          // both the edit dialog and the picker close.
          rule(activity.getPackageName(), bundle); saved.accept(bundle); edit.dismiss(); picker.dismiss();
        } catch (IllegalArgumentException error) { title.setError(error.getMessage()); }
      }));
      openDialog.accept(edit);
    });
    openDialog.accept(picker);
  }
}
