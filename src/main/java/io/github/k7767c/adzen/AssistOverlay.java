/*
 * Keeps a floating button bar on screen while the stored "overlay" flag is set, and lets the user
 * pick a clickable control in the app in front. sync() opens or closes the bar from that flag. The
 * bar's pause button flips the stored "running" flag, and its pick button runs inspect().
 * inspect() walks the active window's accessibility tree, collects small labelled clickable
 * targets, hides the bar and adds a full-screen Selection view that outlines them. Touching an
 * outline removes that layer, shows the bar again and opens HomeActivity with the chosen package,
 * text and view id as extras. panel and selector are the only state; each is set only after its
 * addView succeeds and is cleared on removal.
 */
package io.github.k7767c.adzen;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import io.github.k7767c.adzen.engine.WindowSnapshot;

import java.util.ArrayList;
import java.util.List;

final class AssistOverlay {
    private final AccessibilityService service;
    private final WindowManager windows;
    /**
     * The floating button bar, or null when it is closed. It is assigned only after addView
     * succeeds, so close() never removes a view that was never attached.
     */
    private View panel;
    /**
     * The full-screen picking layer, or null when no pick is in progress.
     */
    private View selector;

    AssistOverlay(AccessibilityService service) {
        this.service = service;
        this.windows = service.getSystemService(WindowManager.class);
    }

    /**
     * Repeated calls while the flag is on add no second bar because of the null check. When the
     * flag is off, both the picking layer and the bar are removed.
     */
    void sync() {
        if (new LocalData(service).flag("overlay", false)) {
            if (panel == null) open();
        } else close();
    }

    /**
     * TYPE_ACCESSIBILITY_OVERLAY is the window type an accessibility service can add on its own.
     * FLAG_NOT_FOCUSABLE leaves key input with the app underneath, and TRANSLUCENT lets the
     * semi-opaque background show through.
     */
    private WindowManager.LayoutParams params(int width, int height) {
        return new WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
    }

    private void open() {
        LinearLayout layout = new LinearLayout(service);
        layout.setBackgroundColor(0xeeffffff);
        layout.setElevation(dp(6));
        Button pause = new Button(service);
        // The running flag defaults to true when it was never stored, so a fresh install shows the
        // pause label.
        boolean running = new LocalData(service).flag("running", true);
        pause.setText(running ? "暂停" : "继续");
        layout.addView(pause);
        // The listener reads the flag from storage again instead of using the captured value, so
        // the label stays right if the flag changed elsewhere. For example, if true is stored, it
        // writes false and shows the resume label.
        pause.setOnClickListener(view -> {
            LocalData data = new LocalData(service);
            boolean state = data.flag("running", true);
            data.setFlag("running", !state);
            pause.setText(state ? "继续" : "暂停");
        });
        Button choose = new Button(service);
        choose.setText("选控件");
        layout.addView(choose);
        choose.setOnClickListener(view -> inspect());
        Button close = new Button(service);
        close.setText("×");
        close.setContentDescription("关闭悬浮窗");
        layout.addView(close);
        // The flag is cleared before closing, so a later sync() does not reopen the bar.
        close.setOnClickListener(view -> {
            new LocalData(service).setFlag("overlay", false);
            close();
        });
        WindowManager.LayoutParams params = params(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        // If the window manager rejects the view, the flag is turned off so the stored setting
        // matches what is on screen.
        try {
            windows.addView(layout, params);
            panel = layout;
        } catch (RuntimeException ignore) {
            new LocalData(service).setFlag("overlay", false);
        }
    }

    private void inspect() {
        // With no active window root there is nothing to pick, and the method returns silently.
        AccessibilityNodeInfo root = service.getRootInActiveWindow();
        if (root == null) return;
        List<Choice> choices = new ArrayList<>();
        // The queue is both the breadth-first work list and the record of every node obtained, so
        // the finally block recycles all of them, root included.
        List<AccessibilityNodeInfo> queue = new ArrayList<>();
        queue.add(root);
        try {
            // The pick is refused when the root has no package or is this app's own window. The
            // return still runs the finally block, so root is recycled.
            if (root.getPackageName() == null || service.getPackageName().contentEquals(root.getPackageName())) return;
            String pkg = root.getPackageName().toString();
            int width = service.getResources().getDisplayMetrics().widthPixels;
            int height = service.getResources().getDisplayMetrics().heightPixels;
            // Children are appended to the end while i moves forward, which makes this a
            // breadth-first walk. The walk stops after 400 nodes.
            for (int i = 0; i < queue.size() && i < 400; i++) {
                AccessibilityNodeInfo node = queue.get(i);
                // Only visible, enabled, clickable nodes of the inspected app; password and editable fields are skipped.
                if (node.isVisibleToUser() && node.isClickable() && node.isEnabled()
                        && !node.isPassword() && !node.isEditable()
                        && node.getPackageName() != null && pkg.contentEquals(node.getPackageName())) {
                    Rect bounds = new Rect();
                    node.getBoundsInScreen(bounds);
                    // value() turns null text into "", so the emptiness checks below never see
                    // null.
                    WindowSnapshot.Target target = new WindowSnapshot.Target(0, value(node.getText()),
                            value(node.getContentDescription()), value(node.getViewIdResourceName()),
                            bounds.left, bounds.top, bounds.right, bounds.bottom, true);
                    // A target is kept only if Target.safe accepts its bounds for this screen size
                    // and it has at least one of text, description or view id to identify it.
                    if (target.safe(width, height)
                            && (!target.text().isEmpty() || !target.description().isEmpty()
                            || !target.viewId().isEmpty())) {
                        choices.add(new Choice(pkg, target));
                    }
                }
                // At most 60 children are taken from each node, and none once the queue holds 400.
                // A node with 100 children therefore adds at most 60.
                for (int c = 0, n = Math.min(node.getChildCount(), 60); c < n && queue.size() < 400; c++) {
                    AccessibilityNodeInfo child = node.getChild(c);
                    if (child != null) queue.add(child);
                }
            }
        } finally {
            // Recycling before the layer is drawn is fine because each Target was built from
            // copied strings and ints, not from the nodes.
            for (AccessibilityNodeInfo node : queue) node.recycle();
        }
        if (choices.isEmpty()) {
            Toast.makeText(service, "当前页面没有可选择的小范围可点击控件", Toast.LENGTH_SHORT).show();
            return;
        }
        // The bar is hidden so its buttons do not cover outlines. dismissSelector() shows it
        // again.
        if (panel != null) panel.setVisibility(View.GONE);
        FrameLayout layout = new FrameLayout(service);
        layout.addView(new Selection(choices));
        Button cancel = new Button(service);
        cancel.setText("取消选择 · 点击绿色框创建规则");
        FrameLayout.LayoutParams cancelParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        cancelParams.topMargin = dp(24);
        layout.addView(cancel, cancelParams);
        cancel.setOnClickListener(view -> dismissSelector());
        WindowManager.LayoutParams params = params(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        // FLAG_LAYOUT_IN_SCREEN places the layer over the whole screen, so the screen-space bounds
        // from getBoundsInScreen can be drawn directly.
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        try {
            windows.addView(layout, params);
            selector = layout;
        } catch (RuntimeException ignore) {
            // If the layer cannot be added, this brings back the bar that was hidden above.
            dismissSelector();
        }
    }

    private final class Selection extends View {
        private final List<Choice> choices;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Selection(List<Choice> choices) {
            super(service);
            this.choices = choices;
            setContentDescription("控件选择画布");
        }
        /**
         * A faint dim is drawn over everything, then each candidate gets a green outline at its
         * screen bounds.
         */
        @Override protected void onDraw(Canvas canvas) {
            canvas.drawColor(0x22000000);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xff008577);
            paint.setStrokeWidth(dp(2));
            for (Choice choice : choices) {
                WindowSnapshot.Target node = choice.node;
                canvas.drawRect(node.left(), node.top(), node.right(), node.bottom(), paint);
            }
        }
        @Override public boolean onTouchEvent(MotionEvent event) {
            // Every event is consumed, but only ACTION_UP selects, so a press that slides onto a
            // box and lifts there still picks it.
            if (event.getAction() != MotionEvent.ACTION_UP) return true;
            performClick();
            // The smallest box under the touch point wins.
            Choice selected = null;
            long smallest = Long.MAX_VALUE;
            for (Choice choice : choices) {
                WindowSnapshot.Target node = choice.node;
                if (event.getX() >= node.left() && event.getX() <= node.right()
                        && event.getY() >= node.top() && event.getY() <= node.bottom()) {
                    // The area is computed as a long so a large width times height cannot overflow
                    // int. For a 100×50 box inside a 400×300 one, 5000 beats 120000, so the inner
                    // box wins.
                    long area = (long) (node.right() - node.left()) * (node.bottom() - node.top());
                    if (area < smallest) {
                        smallest = area;
                        selected = choice;
                    }
                }
            }
            if (selected != null) {
                dismissSelector();
                // The description is used when the text is empty. Both can be empty for a target
                // known only by its view id.
                String displayText = selected.node.text().isEmpty() ? selected.node.description() : selected.node.text();
                // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a service context.
                // SINGLE_TOP reuses HomeActivity if it is already on top.
                Intent intent = new Intent(service, HomeActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("pick_package", selected.pkg)
                        .putExtra("pick_text", displayText)
                        .putExtra("pick_id", selected.node.viewId());
                try {
                    service.startActivity(intent);
                } catch (RuntimeException ignore) {
                    Toast.makeText(service, "系统阻止打开编辑器，请在规则页手动添加", Toast.LENGTH_LONG).show();
                }
            }
            return true;
        }
        /**
         * Returns true after the base call, matching onTouchEvent's handling of the event.
         */
        @Override public boolean performClick() { super.performClick(); return true; }
    }

    private record Choice(String pkg, WindowSnapshot.Target node) {}
    /**
     * When no layer is open, this only makes the bar visible again. A failed removal is ignored
     * and the reference is still cleared.
     */
    private void dismissSelector() {
        if (selector != null) {
            try { windows.removeView(selector); } catch (RuntimeException ignore) {}
            selector = null;
        }
        if (panel != null) panel.setVisibility(View.VISIBLE);
    }
    /**
     * The picking layer goes first, then the bar; both references end up null.
     */
    void close() {
        dismissSelector();
        if (panel != null) {
            try { windows.removeView(panel); } catch (RuntimeException ignore) {}
            panel = null;
        }
    }
    /**
     * The result is rounded to whole pixels; at density 2.75, dp(6) gives 16.5, which rounds to
     * 17.
     */
    private int dp(int value) { return Math.round(value * service.getResources().getDisplayMetrics().density); }
    /**
     * Maps null to "" so callers can call isEmpty() directly.
     */
    private static String value(CharSequence text) { return text == null ? "" : text.toString(); }
}
