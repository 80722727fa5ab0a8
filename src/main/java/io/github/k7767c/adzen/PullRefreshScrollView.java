/*
 * ScrollView with pull-down-to-refresh. When a gesture starts at the top and moves mostly
 * downward, it is taken over. The first child moves down by half the drag, up to 96dp, and a
 * circular indicator is drawn in the gap. Releasing after at least 72dp of raw drag runs the
 * refresh Runnable while a spinner turns; otherwise the content springs back. The hint consumer
 * hears during a pull whether release would refresh, and false when it ends. The caller must call
 * finishRefresh to collapse the spinner.
 */
package io.github.k7767c.adzen;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ScrollView;

import java.util.function.Consumer;

final class PullRefreshScrollView extends ScrollView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private final Path arrow = new Path();
    /**
     * offset is the current content shift in pixels and rotation is the spinner angle. startX and
     * startY are where the gesture went down.
     */
    private float offset, rotation, startX, startY;
    /**
     * tracking means the gesture began at scroll position 0, pulling means it has been taken over,
     * and ready means release would refresh.
     */
    private boolean refreshing, tracking, pulling, ready;
    private Runnable refresh;
    private Consumer<Boolean> hint;
    private ValueAnimator settle, spin;

    public PullRefreshScrollView(Context context) {
        super(context);
        paint.setColor(0xff008577); paint.setStrokeWidth(dp(2)); paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
    }

    // Entry points for the animation update listeners
    public static void settleFrame(PullRefreshScrollView view, ValueAnimator animator) { view.applySettleFrame(animator); }
    public static void spinFrame(PullRefreshScrollView view, ValueAnimator animator) { view.applySpinFrame(animator); }

    public void refreshAction(Runnable action, Consumer<Boolean> changed) {
        stopAnimations(); refresh = action; hint = changed;
        refreshing = ready = pulling = tracking = false; moveContent(0); }

    public void showRefreshing() {
        if (refreshing) return;
        // Settling at 48dp keeps the indicator visible while refreshing.
        refreshing = true; settleTo(dp(48));
        // Turns a full 360 degrees every 850 ms at a steady rate until stopSpin cancels it.
        spin = ValueAnimator.ofFloat(0, 360); spin.setDuration(850); spin.setRepeatCount(ValueAnimator.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        spin.addUpdateListener(new ScrollAnimationListener(this, 0));
        spin.start();
    }

    /**
     * Does not run any callback; it clears the refresh state, stops the spinner and animates the
     * offset back to 0.
     */
    public void finishRefresh() { refreshing = false; stopSpin(); settleTo(0); }

    @Override public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Offsets under 4dp draw nothing, so the indicator does not flicker at rest.
        if (offset < dp(4)) return;
        // Canvas coordinates include the scroll position, so cy adds getScrollY(). Example: offset
        // 40dp gives radius min(20dp, 16.8dp) = 16.8dp, centred in the gap.
        float cx = getWidth() / 2f, cy = getScrollY() + offset / 2f, radius = Math.min(dp(20), offset * 0.42f);
        int saved = canvas.save(); canvas.clipRect(0, getScrollY(), getWidth(), getScrollY() + offset);
        paint.setStyle(Paint.Style.FILL);
        // Fades in with the pull. At 16dp the alpha is round(0.5 × 255) = 128, and from 32dp on it
        // stays at 255.
        paint.setColor(Color.WHITE); paint.setAlpha(Math.min(255, Math.round(offset / dp(32) * 255)));
        paint.setShadowLayer(dp(3), 0, dp(1), 0x22000000);
        canvas.drawCircle(cx, cy, radius, paint); paint.clearShadowLayer();
        // While refreshing the angle comes from the spin animator; otherwise it follows the pull
        // at 1.5 degrees per pixel of offset.
        canvas.rotate(refreshing ? rotation : offset * 1.5f, cx, cy);
        float arcRadius = radius * 0.52f; paint.setColor(0xff008577); paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2.5f)); arc.set(cx - arcRadius, cy - arcRadius, cx + arcRadius, cy + arcRadius);
        // The 280-degree arc from 45 degrees leaves a gap where the arrowhead triangle sits.
        canvas.drawArc(arc, 45, 280, false, paint); paint.setStyle(Paint.Style.FILL); arrow.reset();
        float ax = cx + arcRadius * 0.82f, ay = cy - arcRadius * 0.57f;
        arrow.moveTo(ax + dp(2), ay - dp(4)); arrow.lineTo(ax + dp(2), ay + dp(3)); arrow.lineTo(ax - dp(4), ay); arrow.close();
        canvas.drawPath(arrow, paint); canvas.restoreToCount(saved);
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        // With no action set, or during a refresh, touches pass straight to normal scrolling.
        if (refresh == null || refreshing) return super.onInterceptTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Pulling is possible only for gestures that start with the view scrolled to the top.
            startX = event.getX(); startY = event.getY(); tracking = getScrollY() == 0; ready = false; pulling = false;
        }
        if (canPull(event)) {
            // Returning true takes the gesture away from the children, and the parent is asked not
            // to intercept it in turn.
            drag(event); if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true); return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) tracking = false;
        return super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility") @Override public boolean onTouchEvent(MotionEvent event) {
        // Also checked here because a touch that no child consumes reaches onTouchEvent without
        // being intercepted first.
        if (canPull(event)) pulling = true;
        if (!pulling) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) drag(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // Only an ACTION_UP past the threshold refreshes. A cancel, or a release short of the
            // threshold, springs back.
            boolean release = event.getActionMasked() == MotionEvent.ACTION_UP && ready;
            ready = false; pulling = tracking = false; if (hint != null) hint.accept(false);
            if (release) beginRefresh(); else settleTo(0);
        }
        return true;
    }

    @Override public void onDetachedFromWindow() {
        // Stops the animators and clears all flags so a reattached view starts at rest.
        stopAnimations(); refreshing = ready = pulling = tracking = false; moveContent(0);
        super.onDetachedFromWindow();
    }

    private boolean canPull(MotionEvent event) {
        // Example: with a touch slop of 24px, moving 30px down and 10px sideways qualifies. Moving
        // 30px down and 40px sideways does not.
        float dy = event.getY() - startY; return refresh != null && !refreshing && tracking
                && event.getActionMasked() == MotionEvent.ACTION_MOVE
                && dy > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                && dy > Math.abs(event.getX() - startX);
    }

    private void drag(MotionEvent event) {
        // Cancels any settle animation so the finger alone controls the offset.
        if (settle != null) { settle.cancel(); settle = null; }
        pulling = true; float dy = Math.max(0, event.getY() - startY);
        // Example at density 2: 72dp is 144px, so a 160px drag is ready and the offset is min(192,
        // 80) = 80px. The 96dp cap is reached at a 192dp drag.
        ready = dy >= dp(72); moveContent(Math.min(dp(96), dy * 0.5f)); if (hint != null) hint.accept(ready);
    }

    private void moveContent(float value) {
        // Only the first child is translated, since a ScrollView hosts one child.
        offset = value; if (getChildCount() > 0) getChildAt(0).setTranslationY(value); invalidate();
    }

    /**
     * With no action set, the spinner shown here is finished straight away.
     */
    private void beginRefresh() { showRefreshing(); if (refresh != null) refresh.run(); else finishRefresh(); }

    private void settleTo(float target) {
        if (settle != null) settle.cancel();
        // Starting from the current offset lets a new settle take over smoothly from one in
        // progress.
        settle = ValueAnimator.ofFloat(offset, target); settle.setDuration(180); settle.setInterpolator(new DecelerateInterpolator());
        settle.addUpdateListener(new ScrollAnimationListener(this, 1));
        settle.start();
    }

    private void applySettleFrame(ValueAnimator animator) { moveContent((float) animator.getAnimatedValue()); }
    private void applySpinFrame(ValueAnimator animator) { rotation = (float) animator.getAnimatedValue(); invalidate(); }

    private void stopAnimations() {
        if (settle != null) { settle.cancel(); settle = null; }
        stopSpin();
    }

    private void stopSpin() { if (spin != null) { spin.cancel(); spin = null; } }
    /**
     * Converts dp to pixels; for example, 48dp at density 3 is 144px.
     */
    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }
}
