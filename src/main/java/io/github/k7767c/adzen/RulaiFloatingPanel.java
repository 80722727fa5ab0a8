/*
 * Shows a floating tool panel over the host activity for choosing a view and hiding it, while the
 * Actions callbacks do the scanning, previewing and saving. show builds the panel inside a Dialog
 * window, plus a full-screen, touch-through highlight layer that outlines the selected view.
 * minimize swaps both for a small draggable button, and show swaps back; panelPosition carries the
 * window place between the two. Picking mode lays a touchable full-screen CanvasLayer over the
 * app, which selects the smallest scanned candidate under a tap and then reopens the panel.
 * ensureTopWindow moves these windows onto the token of the topmost window of the same package,
 * and destroy removes all of them along with any open dialogs.
 */
package io.github.k7767c.adzen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inspector.WindowInspector;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * After show or minimize at most one of panel and mini is non-null, because each clears the other;
 * destroy clears both.
 */
final class RulaiFloatingPanel {
    /**
     * ARGB colours; PANEL_BACKGROUND with BORDER is also what applyGlass falls back to when blur
     * is off or fails.
     */
    private static final int PANEL_BACKGROUND = 0xFFF7F7F7;
    private static final int BORDER = 0xFFFDFDFD;
    private static final int BUTTON_BACKGROUND = 0xFFEDEDEE;

    /**
     * Callbacks the panel drives: scan(true) feeds the snapshot capture, scan(false) feeds rescan,
     * and recordAction gets true as its second argument only from the delete confirmation.
     */
    interface Actions {
        List<View> scan(boolean full);
        void preview(View target, String mode, String value);
        void cancelPreview();
        void save();
        default void saveSkip(Bundle state) {}
        int pendingCount();
        void exit();
        void records();
        void recordAction(String id, boolean skip, boolean enabled);
    }

    private final Activity activity;
    private final WindowManager windows;
    private final Actions actions;
    /**
     * Result of the last rescan; the picker layer draws and hit-tests these views.
     */
    private final List<View> candidates = new ArrayList<>();
    /**
     * Every button passed through styleButton, so that setBusy can disable all of them at once; it
     * is cleared whenever the panel is torn down.
     */
    private final List<Button> buttons = new ArrayList<>();
    /**
     * Record and confirmation dialogs opened through open(); each removes itself on dismissal, and
     * owns() and destroy() walk this list.
     */
    private final List<Dialog> dialogs = new ArrayList<>();
    private Dialog panelDialog;
    private CanvasLayer highlight;
    private CanvasLayer picker;
    private LinearLayout panel;
    private Button mini;
    private Button pickButton;
    private Button previewButton;
    /**
     * Non-null only while a hide preview started from previewHide is in effect; it survives
     * minimize, so show labels the preview button from it.
     */
    private View previewTarget;
    /**
     * Survives minimize and destroy, so the next show reopens the panel where it was left; after
     * show it is the panel window's live layout params.
     */
    private WindowManager.LayoutParams panelPosition;
    private View selected;
    private Consumer<Boolean> blurListener;
    private boolean busy, picking;

    RulaiFloatingPanel(Activity activity, Actions actions) {
        this.activity = activity;
        this.actions = actions;
        windows = activity.getWindowManager();
    }

    /**
     * The window type is a sub-panel attached to the activity decor's token, so addView throws if
     * that window is not attached yet. It is not focusable, which leaves input focus with the app,
     * and not touch-modal, so touches outside it reach the windows behind. TOP|LEFT gravity makes
     * x and y plain offsets from the top-left corner, which all the position arithmetic here
     * assumes.
     */
    private WindowManager.LayoutParams parameters(int width, int height) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                width, height, WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.token = activity.getWindow().getDecorView().getWindowToken();
        params.gravity = Gravity.TOP | Gravity.LEFT;
        return params;
    }

    void show() {
        // Opening twice is a no-op, and a finishing activity gets no windows.
        if (panel != null || activity.isFinishing()) return;
        if (picking) stopPicking();
        if (mini != null) {
            WindowManager.LayoutParams old = (WindowManager.LayoutParams) mini.getLayoutParams();
            // Aligns the panel's right edge with the mini button's and centres it vertically on
            // it, undoing minimize. With density 2 the mini is 104x88 at (976, y) and the panel is
            // 142x500, so x = 976+104-142 = 938 and y = y-206, clamped at 0.
            if (panelPosition != null) {
                panelPosition.x = Math.max(0, old.x + old.width - panelPosition.width);
                panelPosition.y = Math.max(0, old.y + (old.height - panelPosition.height) / 2);
            }
            remove(mini); mini = null;
        }

        panel = new LinearLayout(activity);
        panel.setTag("io.github.example.adzen.rulai.tool-window");
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(3), dp(3), dp(3), dp(3));
        panel.setBackground(shape(PANEL_BACKGROUND, BORDER, dp(18)));
        panel.setElevation(dp(10));

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(0, 0, 0, 0);
        TextView title = text("Adzen", 18, Color.BLACK);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(30), 1));
        title.setGravity(Gravity.CENTER_VERTICAL);
        Button minimize = button("−", 0xFFE9E9EB, this::minimize);
        minimize.setContentDescription("最小化");
        minimize.setTextColor(Color.BLACK);
        minimize.setTextSize(18);
        header.addView(minimize, new LinearLayout.LayoutParams(dp(22), dp(30)));
        panel.addView(header);

        ScrollView scroll = new ScrollView(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, 0, 0, 0);
        scroll.addView(content);
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        pickButton = full(content, "点选：关", BUTTON_BACKGROUND, this::togglePicking);
        full(content, "快照抓取", BUTTON_BACKGROUND, () -> {
            if (busy) return;
            setBusy(true);
            RulaiPopupCapture.show(activity, actions.scan(true), selected,
                    this::open, this::select, actions::saveSkip, () -> setBusy(false));
        });
        // A preview may still be running from before minimize, so the label follows previewTarget
        // instead of resetting.
        previewButton = full(content, previewTarget == null ? "隐藏预览" : "取消预览",
                BUTTON_BACKGROUND, this::previewHide);
        full(content, "隐藏", 0xFFDCDCDF, () -> stage("hide", ""));
        full(content, "修改记录", BUTTON_BACKGROUND, actions::records);

        int oldX = panelPosition == null ? -1 : panelPosition.x;
        int oldY = panelPosition == null ? -1 : panelPosition.y;
        // The width is 71dp, capped at 46% of the screen width; on a 1080px screen at density 2
        // that gives min(142, 496) = 142.
        int width = Math.min(dp(71), (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.46));
        panelPosition = parameters(width, panelHeight());
        // On first opening the panel goes to the right edge, and its centre sits at three quarters
        // of the screen height. With 1080x2340 pixels and a 142x500 panel that gives x = 938 and y
        // = max(0, min(1840, 1755-250)) = 1505.
        panelPosition.x = oldX < 0
                ? Math.max(0, activity.getResources().getDisplayMetrics().widthPixels - panelPosition.width)
                : oldX;
        panelPosition.y = oldY < 0 ? Math.max(0, Math.min(
                activity.getResources().getDisplayMetrics().heightPixels - panelPosition.height,
                activity.getResources().getDisplayMetrics().heightPixels * 3 / 4 - panelPosition.height / 2))
                : oldY;

        highlight = new CanvasLayer(false);
        WindowManager.LayoutParams highlightParams = parameters(-1, -1);
        // The highlight only draws: not touchable, and laid out in screen coordinates so the
        // on-screen rectangles it paints line up.
        highlightParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        try {
            windows.addView(highlight, highlightParams);
            panelDialog = new Dialog(activity,
                    android.R.style.Theme_Material_Light_Dialog_NoActionBar);
            panelDialog.setContentView(panel);
            Window window = panelDialog.getWindow();
            // The tool-window tag makes ensureTopWindow skip this window when it looks for the
            // app's topmost window.
            window.getDecorView().setTag("io.github.example.adzen.rulai.tool-window");
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setAttributes(panelPosition);
            window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            // Without these the dialog theme would dim the app behind the panel.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0f);
            panelDialog.setCanceledOnTouchOutside(false);
            panelDialog.show();
            window.setLayout(panelPosition.width, panelPosition.height);
            // From here on panelPosition is the dialog window's own params object, so drag,
            // minimize and layout() read and change the real window place.
            panelPosition = (WindowManager.LayoutParams) window.getDecorView().getLayoutParams();
            configureGlass();
            drag(header, window.getDecorView(), panelPosition);
            rescan();
            OverlayTweaks.attach(this);
            ensureTopWindow();
        } catch (RuntimeException ignored) {
            destroy();
            toast("无法打开悬浮面板，请确认目标应用已挂接 LSPosed");
            return;
        }
    }

    void ensureTopWindow() { ensureTopWindow(false); }

    // Re-attaches the overlay windows to the topmost visible application window of this package.
    void ensureTopWindow(boolean force) {
        View anchor = activity.getWindow().getDecorView();
        try {
            // Lists the root views of every window in this process. The filter keeps shown,
            // untagged windows of this package whose type is an application window; because the
            // loop keeps going, the last match in the list wins.
            List<View> views = WindowInspector.getGlobalWindowViews();
            for (View candidate : views) {
                if (!candidate.isShown()
                        || "io.github.example.adzen.rulai.tool-window".equals(candidate.getTag())
                        || !activity.getPackageName().equals(candidate.getContext().getPackageName())
                        || !(candidate.getLayoutParams() instanceof WindowManager.LayoutParams)) continue;
                int type = ((WindowManager.LayoutParams) candidate.getLayoutParams()).type;
                if (type >= WindowManager.LayoutParams.FIRST_APPLICATION_WINDOW
                        && type <= WindowManager.LayoutParams.LAST_APPLICATION_WINDOW) anchor = candidate;
            }
        } catch (RuntimeException ignored) {}
        IBinder token = anchor.getWindowToken();
        // A null token means the chosen window is not attached, so there is nothing to attach to.
        if (token == null) return;
        retargetHighlight(token);
        View target = panel != null && panelDialog != null ? panelDialog.getWindow().getDecorView() : mini;
        if (target == null) return;
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) target.getLayoutParams();
        // Already on the right token and attached: nothing to do unless the caller forces a
        // re-add.
        if (token.equals(params.token) && target.getParent() != null && !force) return;
        // The picker layer is not moved with the others, so picking is ended rather than left on
        // the old token.
        stopPicking();
        remove(target);
        params.token = token;
        try {
            // If the new token is refused, the view goes back onto the activity's own window so it
            // does not vanish.
            windows.addView(target, params);
        } catch (RuntimeException ignored) {
            params.token = activity.getWindow().getDecorView().getWindowToken();
            try { windows.addView(target, params); } catch (RuntimeException ignoredAgain) {}
        }
    }

    /**
     * Keeps the highlight layer on the same token as the panel; if the new token is refused it is
     * re-added with the token it had before.
     */
    private void retargetHighlight(IBinder token) {
        if (highlight == null) return;
        ViewGroup.LayoutParams raw = highlight.getLayoutParams();
        if (!(raw instanceof WindowManager.LayoutParams)) return;
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) raw;
        if (token.equals(params.token)) return;
        IBinder old = params.token;
        remove(highlight);
        params.token = token;
        try {
            windows.addView(highlight, params);
        } catch (RuntimeException ignored) {
            params.token = old;
            try { windows.addView(highlight, params); } catch (RuntimeException ignoredAgain) {}
        }
    }

    private void select(View view) {
        // A running preview belongs to the previous selection, so it is undone before the
        // selection changes.
        cancelPreview();
        selected = view;
        refresh();
    }

    private void rescan() {
        List<View> found = actions.scan(false);
        candidates.clear();
        candidates.addAll(found);
        // The selection is kept when it is still among the candidates. Otherwise the first shown
        // view that is not a ViewGroup is chosen, then the first candidate, and null when the scan
        // found nothing.
        if (!candidates.contains(selected)) {
            selected = null;
            for (View candidate : candidates) {
                if (!(candidate instanceof ViewGroup) && candidate.isShown()) { selected = candidate; break; }
            }
            if (selected == null && !candidates.isEmpty()) selected = candidates.get(0);
        }
        refresh();
    }

    /**
     * Only redraws the overlay layers; the panel's buttons are not rebuilt.
     */
    void refresh() {
        if (panel == null) return;
        if (highlight != null) highlight.invalidate();
        if (picker != null) picker.invalidate();
    }

    private void previewHide() {
        // The button toggles: a second press undoes the active preview instead of starting
        // another.
        if (previewTarget != null) { cancelPreview(); return; }
        if (selected == null) { toast("请先点选控件"); return; }
        previewTarget = selected;
        actions.preview(selected, "hide", "");
        previewButton.setText("取消预览");
        refresh();
    }

    private void cancelPreview() {
        if (previewTarget != null) {
            actions.cancelPreview();
            previewTarget = null;
        }
        if (previewButton != null) previewButton.setText("隐藏预览");
    }

    private int panelHeight() {
        // Clamps to 250dp, but never less than 64dp even when the screen is shorter than 128dp.
        return Math.max(dp(64), Math.min(dp(250),
                activity.getResources().getDisplayMetrics().heightPixels - dp(64)));
    }

    /**
     * Applies the change through preview and then calls save; any earlier preview is cancelled
     * first so only this change is applied.
     */
    private void stage(String mode, String value) {
        if (selected == null) { toast("请先选择控件"); return; }
        cancelPreview();
        actions.preview(selected, mode, value);
        actions.save();
        refresh();
    }

    void showRecords(JSONArray records) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(16), dp(8), dp(16), dp(8));
        // An empty array shows a single message line; null entries are skipped without a row.
        if (records.length() == 0) layout.addView(text("当前应用暂无修改记录", 14, 0xFF333333));
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (record == null) continue;
            String id = record.optString("id");
            // A missing mode counts as hide, and any mode other than "text" or "show" is labelled
            // as hide too.
            String mode = record.optString("mode", "hide");
            String summary = (mode.equals("text") ? "文字替换" : mode.equals("show") ? "显示" : "隐藏")
                    + " · " + record.optString("viewId")
                    + "\n" + record.optString("activity")
                    + "\n" + record.optString("path");
            layout.addView(text(summary, 13, 0xFF333333));
            CheckBox enabled = new CheckBox(activity);
            enabled.setText("启用此记录");
            enabled.setChecked(record.optBoolean("enabled", true));
            layout.addView(enabled);
            // The listener is attached after setChecked, so showing the stored state does not call
            // recordAction.
            enabled.setOnCheckedChangeListener((button, checked) ->
                    actions.recordAction(id, false, checked));
            Button delete = new Button(activity);
            delete.setText("删除此记录");
            layout.addView(delete);
            delete.setOnClickListener(view -> open(new AlertDialog.Builder(dialogContext())
                    .setMessage("删除当前记录？控件会按其余规则恢复显示。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("删除", (clicked, which) -> {
                        // Both controls are disabled after deletion, since the record no longer
                        // exists to toggle.
                        actions.recordAction(id, true, false);
                        delete.setEnabled(false);
                        enabled.setEnabled(false);
                    }).create()));
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        open(new AlertDialog.Builder(dialogContext())
                .setTitle("修改记录 · 当前应用")
                .setView(scroll)
                .setPositiveButton("关闭", null)
                .create());
    }

    private Context dialogContext() {
        return new ContextThemeWrapper(activity,
                android.R.style.Theme_Material_Light_Dialog_Alert);
    }

    private void open(AlertDialog dialog) {
        // The tag makes ensureTopWindow ignore the dialog, and the list entry lets owns() and
        // destroy() find it until it is dismissed.
        dialog.getWindow().getDecorView().setTag("io.github.example.adzen.rulai.tool-window");
        dialog.setOnDismissListener(gone -> dialogs.remove(dialog));
        dialogs.add(dialog);
        dialog.show();
    }

    /**
     * Buttons created after this call are not disabled; minimize also refuses to run while busy.
     */
    void setBusy(boolean value) {
        busy = value;
        for (Button button : buttons) button.setEnabled(!value);
    }

    /**
     * Answers whether a view is one of the windows or layers this panel put on screen, including
     * its open dialogs.
     */
    boolean owns(View view) {
        if (view == null) return false;
        if (view == panel || view == mini || view == highlight || view == picker) return true;
        if (panelDialog != null && view == panelDialog.getWindow().getDecorView()) return true;
        for (Dialog dialog : dialogs)
            if (dialog.getWindow() != null && dialog.getWindow().getDecorView() == view) return true;
        return false;
    }

    private void togglePicking() {
        // Pressing while picking ends it and restores the panel.
        if (picking) { stopPicking(); show(); return; }
        cancelPreview();
        rescan();
        minimize();
        // Set only after minimize, because minimize calls stopPicking and would clear the flag.
        picking = true;
        picker = new CanvasLayer(true);
        WindowManager.LayoutParams params = parameters(-1, -1);
        // Unlike the highlight, this layer stays touchable and covers the whole screen, so every
        // tap goes to CanvasLayer.onTouchEvent.
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        try { windows.addView(picker, params); }
        catch (RuntimeException ignored) { stopPicking(); show(); toast("无法打开点选层"); }
    }

    private void stopPicking() {
        picking = false;
        if (picker != null) remove(picker); picker = null;
        if (pickButton != null) pickButton.setText("点选：关");
    }

    private void minimize() {
        // Refuses while a capture is busy, when no panel is open, or when already minimized.
        if (busy || panel == null || mini != null) return;
        stopPicking(); closePanel(); panel = null;
        if (highlight != null) remove(highlight); highlight = null;
        buttons.clear();
        mini = button("Adzen", PANEL_BACKGROUND, this::show);
        mini.setTextSize(14);
        mini.setTag("io.github.example.adzen.rulai.tool-window");
        mini.setElevation(dp(8));
        WindowManager.LayoutParams params = parameters(dp(52), dp(44));
        // Places the 52x44dp button at the panel's right edge, centred on its height; show
        // reverses this arithmetic.
        params.x = panelPosition.x + panelPosition.width - dp(52);
        params.y = panelPosition.y + (panelPosition.height - dp(44)) / 2;
        try {
            windows.addView(mini, params);
            // The button drags itself, and a tap without movement reaches its click listener,
            // which calls show.
            drag(mini, mini, params);
        } catch (RuntimeException ignored) { mini = null; }
    }

    void destroy() {
        cancelPreview();
        stopPicking();
        // Iterates a copy because each dismissal's listener removes the dialog from this list.
        for (Dialog dialog : new ArrayList<>(dialogs)) dialog.dismiss();
        dialogs.clear();
        closePanel(); remove(mini); remove(highlight);
        panel = null; mini = null; highlight = null;
        buttons.clear(); candidates.clear(); selected = null;
    }

    WindowManager.LayoutParams layout() { return panelPosition; }

    private void configureGlass() {
        // Cross-window blur exists only from API 31; older versions get the opaque look.
        if (Build.VERSION.SDK_INT < 31) { applyGlass(false); return; }
        try {
            Consumer<Boolean> listener = this::applyGlass;
            // The listener re-applies the look whenever the system turns cross-window blur on or
            // off; closePanel unregisters it.
            windows.addCrossWindowBlurEnabledListener(activity.getMainExecutor(), listener);
            blurListener = listener;
            applyGlass(windows.isCrossWindowBlurEnabled());
        } catch (RuntimeException ignored) { applyGlass(false); }
    }

    private void applyGlass(boolean enabled) {
        if (panelDialog == null || panel == null) return;
        Window window = panelDialog.getWindow();
        // When blur is on, the window draws a translucent fill with a lighter border; the panel's
        // own background is then cleared so it does not hide the blur.
        window.setBackgroundDrawable(shape(
                enabled ? 0xC9F7F7F7 : PANEL_BACKGROUND,
                enabled ? 0x88FFFFFF : BORDER, dp(18)));
        panel.setBackgroundColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= 31) {
            try { window.setBackgroundBlurRadius(enabled ? dp(24) : 0); }
            catch (RuntimeException ignored) {
                // If the blur radius cannot be set, the opaque look is restored, because a
                // translucent fill without blur would be hard to read.
                window.setBackgroundDrawable(shape(PANEL_BACKGROUND, BORDER, dp(18)));
            }
        }
    }

    private void closePanel() {
        if (Build.VERSION.SDK_INT >= 31 && blurListener != null) {
            try { windows.removeCrossWindowBlurEnabledListener(blurListener); }
            catch (RuntimeException ignored) {}
            blurListener = null;
        }
        if (panelDialog != null) {
            // Dismissing a dialog whose window is already detached throws
            // IllegalArgumentException, which is ignored here.
            try { panelDialog.dismiss(); }
            catch (IllegalArgumentException ignored) {}
            panelDialog = null;
        } else {
            remove(panel);
        }
    }

    /**
     * Only attached views are removed. Removal is immediate so that a following addView of the
     * same view, as in ensureTopWindow, does not find it still attached.
     */
    private void remove(View view) {
        if (view != null && view.getParent() != null)
            try { windows.removeViewImmediate(view); } catch (RuntimeException ignored) {}
    }

    // Drags the window of outer by touches on inner; a touch without movement counts as a click.
    private void drag(View inner, View outer, WindowManager.LayoutParams params) {
        inner.setOnTouchListener(new View.OnTouchListener() {
            int startX, startY;
            float touchX, touchY;
            boolean moved;

            @Override public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchX = event.getRawX(); touchY = event.getRawY();
                    // The window position at touch-down is the base; each move adds the total raw
                    // offset to it instead of adding step by step.
                    startX = params.x; startY = params.y; moved = false;
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    float deltaX = event.getRawX() - touchX;
                    float deltaY = event.getRawY() - touchY;
                    // Movement past 3dp in total Manhattan distance turns the gesture into a drag.
                    // At density 2 the threshold is 6px, so deltas of 4 and 3 (sum 7) count as
                    // moved.
                    if (Math.abs(deltaX) + Math.abs(deltaY) > dp(3)) moved = true;
                    // x stays within the screen using the window's width, while y is bounded by a
                    // fixed 48dp bottom margin.
                    params.x = Math.max(0, Math.min(
                            activity.getResources().getDisplayMetrics().widthPixels - params.width,
                            startX + (int) deltaX));
                    params.y = Math.max(0, Math.min(
                            activity.getResources().getDisplayMetrics().heightPixels - dp(48),
                            startY + (int) deltaY));
                    try { windows.updateViewLayout(outer, params); } catch (RuntimeException ignored) {}
                    return true;
                }
                // Every event is consumed, so a click has to be replayed by hand on release.
                if (event.getAction() == MotionEvent.ACTION_UP && !moved)
                    view.performClick();
                return true;
            }
        });
    }

    /**
     * Adds a full-width button of 34dp height; addFull gives every button after the first a 2dp
     * gap above it.
     */
    private Button full(LinearLayout parent, String text, int color, Runnable action) {
        Button button = button(text, color, action);
        addFull(parent, button);
        return button;
    }

    private void addFull(LinearLayout parent, Button button) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(34));
        params.topMargin = parent.getChildCount() == 0 ? 0 : dp(2);
        parent.addView(button, params);
    }

    private Button button(String text, int color, Runnable action) {
        Button button = new Button(activity);
        button.setText(text);
        styleButton(button, color);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private void styleButton(Button button, int color) {
        button.setTextSize(12);
        button.setTextColor(Color.BLACK);
        button.setAllCaps(false);
        button.setPadding(dp(2), 0, dp(2), 0);
        // Zeroing both minimums lets the fixed 30dp and 34dp heights win over the theme's minimum
        // button size.
        button.setMinHeight(0); button.setMinimumHeight(0);
        // Removes the Material press elevation and its shadow.
        button.setStateListAnimator(null);
        button.setElevation(0);
        button.setBackground(shape(color, 0, dp(11)));
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Wraps the rounded shape set just above as the ripple's content, so presses show a
        // translucent dark ripple inside the same corners.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x18000000),
                button.getBackground(), null));
        buttons.add(button);
    }

    private GradientDrawable shape(int color, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        // The stroke is always 1dp wide; a stroke colour of 0 is fully transparent, so buttons
        // show no border.
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    private void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    private int dp(int value) {
        // Rounds to whole pixels; at density 2.75, dp(3) = 8.25 becomes 8.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * One class serves two layers. With pick false it draws only the selected view and ignores
     * touches. With pick true it draws up to 1500 candidates and turns a tap into a selection.
     */
    private final class CanvasLayer extends View {
        private final boolean pick;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int[] origin = new int[2];
        private final int[] window = new int[2];
        private final Rect bounds = new Rect();

        CanvasLayer(boolean pick) {
            super(activity);
            this.pick = pick;
            setTag("io.github.example.adzen.rulai.tool-window");
            setContentDescription(pick ? "屏蔽控件点选层" : "屏蔽控件边框");
        }

        @Override protected void onDraw(Canvas canvas) {
            // The layer's own screen position is subtracted from each screen rectangle, which maps
            // it to canvas coordinates.
            getLocationOnScreen(origin);
            paint.setStrokeWidth(dp(2));
            int limit = pick ? Math.min(candidates.size(), 1500) : (selected == null ? 0 : 1);
            for (int index = 0; index < limit; index++) {
                View view = pick ? candidates.get(index) : selected;
                if (!onScreen(view, bounds)) continue;
                bounds.offset(-origin[0], -origin[1]);
                // The selected view gets a translucent fill and an opaque outline; other
                // candidates get no visible fill and only a partly transparent outline.
                paint.setColor(view == selected ? 0x25000000 : 0x00000000);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(bounds, paint);
                paint.setColor(view == selected ? 0xFFFF0000 : 0x88FF0000);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(bounds, paint);
            }
        }

        // Picks the smallest candidate under the touch point.
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (!pick) return false;
            // Every event up to the release is consumed, so the app below never receives the
            // gesture.
            if (event.getAction() != MotionEvent.ACTION_UP) return true;
            performClick();
            Rect panelRect = new Rect();
            // The picker lies above the mini button, so a tap on the button is caught here and
            // reopens the panel.
            if (mini != null && onScreen(mini, panelRect) && panelRect.contains(
                    (int) event.getRawX(), (int) event.getRawY())) {
                stopPicking(); show(); return true;
            }
            View best = null; long smallest = Long.MAX_VALUE;
            for (View view : candidates) {
                Rect rect = new Rect();
                if (onScreen(view, rect) && rect.contains(
                        (int) event.getRawX(), (int) event.getRawY())) {
                    // The area is computed as a long so the product cannot overflow int. Zero-area
                    // views are skipped. If a 1080x200 row and a 100x100 icon both contain the
                    // tap, 10000 < 216000 selects the icon.
                    long area = (long) rect.width() * rect.height();
                    if (area > 0 && area < smallest) { smallest = area; best = view; }
                }
            }
            if (best != null) select(best);
            // Picking ends after a single tap whether or not a candidate was hit.
            stopPicking(); show(); return true;
        }

        // getGlobalVisibleRect is in the view's own window, which may sit away from the screen
        // origin (a centred dialog, the mini button): that window's place on the screen is added.
        private boolean onScreen(View view, Rect rect) {
            if (!view.getGlobalVisibleRect(rect)) return false;
            view.getRootView().getLocationOnScreen(window);
            rect.offset(window[0], window[1]);
            return true;
        }

        /**
         * Returns true so the click counts as handled.
         */
        @Override public boolean performClick() { super.performClick(); return true; }
    }
}
