/*
 * Adjusts view trees so the trailing items of horizontal rows line up vertically with the row's
 * leading text. apply walks the tree depth-first. It turns chevron-like text views into fixed-size
 * boxes drawn by a Chevron foreground, hands some texts to DisplayCounts, and centers compound
 * buttons. For each horizontal LinearLayout it picks an anchor text and collects the toggles or
 * texts after it. A Tracker kept in the row's tag then recomputes their translationY on each
 * global layout while the row is attached. clear removes the tracker, and sync forces a realign.
 */
package io.github.k7767c.adzen;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RowAlignment {
    public static void apply(View view) {
        if (isChevron(view)) {
            TextView text = (TextView) view;
            text.setTag(R.id.adzen_chevron_row, Boolean.TRUE);
            // The glyph text is dropped because the Chevron foreground draws the arrow; the tag
            // set just above keeps isChevron true once the text is empty.
            if (text.length() != 0) text.setText("");
            text.setPadding(0, 0, 0, 0);
            text.setGravity(Gravity.CENTER);
            text.setMinWidth(CompactPages.dp(text, Chevron.SIZE));
            text.setMinHeight(CompactPages.dp(text, 48));
            text.setMinimumWidth(CompactPages.dp(text, Chevron.SIZE));
            text.setMinimumHeight(CompactPages.dp(text, 48));
            ViewGroup.LayoutParams params = text.getLayoutParams();
            if (params != null) {
                int size = CompactPages.dp(text, Chevron.SIZE);
                int height = CompactPages.dp(text, 48);
                // setLayoutParams is only called when a size or margin actually differs, so
                // repeated apply calls don't request a new layout each time.
                boolean changed = params.width != size || params.height != height;
                params.width = size;
                params.height = height;
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                    changed |= margins.leftMargin != 0 || margins.rightMargin != 0;
                    margins.leftMargin = 0;
                    margins.rightMargin = 0;
                }
                if (changed) text.setLayoutParams(params);
            }
            // An existing Chevron is kept, so repeated apply calls don't swap in a new drawable.
            if (!(text.getForeground() instanceof Chevron)) text.setForeground(new Chevron(text.getResources().getDisplayMetrics().density));
        } else if (isPlainText(view)) {
            TextView text = (TextView) view;
            // Only text whose DisplayCounts-normalized form differs from what is shown is attached
            // here; trailing texts in aligned rows are attached later regardless.
            if (!DisplayCounts.normalize(text.getText()).contentEquals(text.getText())) DisplayCounts.attach(text);
        }
        if (view instanceof CompoundButton) centerVertically((TextView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are handled first, so nested rows get their own trackers before this row is
            // examined.
            for (int index = 0; index < group.getChildCount(); index += 1) apply(group.getChildAt(index));
            // Only horizontal LinearLayouts are aligned; any other group stops after the
            // recursion.
            if (!(view instanceof LinearLayout) || ((LinearLayout) view).getOrientation() != LinearLayout.HORIZONTAL) return;
            LinearLayout row = (LinearLayout) view;
            LinearLayout marker = null;
            int anchorIndex = -1;
            TextView anchor = null;
            // First choice of anchor is a vertical column whose first child is plain text; that
            // column becomes the marker used as the target when a chevron is present.
            for (int index = 0; index < row.getChildCount(); index += 1) {
                View child = row.getChildAt(index);
                if (child instanceof LinearLayout) {
                    LinearLayout column = (LinearLayout) child;
                    if (column.getOrientation() == LinearLayout.VERTICAL && column.getChildCount() > 0 && isPlainText(column.getChildAt(0))) {
                        marker = column;
                        anchor = (TextView) column.getChildAt(0);
                        anchorIndex = index;
                        break;
                    }
                }
            }
            if (anchor == null) {
                // Fallback: the first plain text sitting directly in the row; marker stays null
                // and is replaced by the anchor below.
                for (int index = 0; index < row.getChildCount(); index += 1) {
                    if (isPlainText(row.getChildAt(index))) {
                        anchor = (TextView) row.getChildAt(index);
                        anchorIndex = index;
                        break;
                    }
                }
            }
            if (anchor == null) return;
            ArrayList<View> rows = new ArrayList<View>();
            // Only views after the anchor are candidates, and only toggles or plain texts; images
            // or nested layouts are left in place.
            for (int index = anchorIndex + 1; index < row.getChildCount(); index += 1) {
                View child = row.getChildAt(index);
                if (child instanceof CompoundButton || isPlainText(child)) rows.add(child);
            }
            if (rows.isEmpty()) return;
            // With baseline alignment on, LinearLayout would shift children by their baselines and
            // fight the translationY offsets set by realign.
            row.setBaselineAligned(false);
            row.setGravity(Gravity.CENTER_VERTICAL);
            centerVertically(anchor);
            for (View child : rows) {
                if (child instanceof TextView) {
                    TextView text = (TextView) child;
                    centerVertically(text);
                    if (isPlainText(child) && !isChevron(child)) DisplayCounts.attach(text);
                }
            }
            // The tag keeps one Tracker per row, so repeated apply calls refresh its fields
            // instead of registering more listeners.
            Tracker tracker = (Tracker) row.getTag(R.id.adzen_row_alignment);
            if (tracker == null) {
                tracker = new Tracker(row);
                row.setTag(R.id.adzen_row_alignment, tracker);
                row.addOnAttachStateChangeListener(tracker);
                // The attach callback only fires on a future attach, so an already attached row
                // registers its layout listener here directly.
                if (row.isAttachedToWindow()) tracker.onViewAttachedToWindow(row);
            }
            tracker.anchor = anchor;
            tracker.marker = marker == null ? anchor : marker;
            tracker.hasChevron = false;
            // hasChevron becomes true if any trailing view is a chevron, which switches realign's
            // target to the marker's middle.
            for (View child : rows) tracker.hasChevron |= isChevron(child);
            tracker.rows = rows;
            tracker.realign();
        }
    }
    public static void clear(View view) {
        Object tracker = view.getTag(R.id.adzen_row_alignment);
        if (tracker instanceof Tracker) {
            Tracker value = (Tracker) tracker;
            // The global layout listener is removed before the attach listener, so no realign runs
            // afterwards; translations already applied stay on the views.
            value.onViewDetachedFromWindow(view);
            view.removeOnAttachStateChangeListener(value);
            view.setTag(R.id.adzen_row_alignment, null);
        }
    }
    public static void sync(View view) {
        Object tracker = view.getTag(R.id.adzen_row_alignment);
        if (tracker instanceof Tracker) ((Tracker) tracker).realign();
    }
    public static boolean isPlainText(View view) {
        return view instanceof TextView && !(view instanceof EditText) && !(view instanceof Button);
    }
    public static boolean isChevron(View view) {
        if (!isPlainText(view)) return false;
        // The tag is checked first because apply empties a chevron's text, after which the text
        // test would fail.
        if (Boolean.TRUE.equals(view.getTag(R.id.adzen_chevron_row))) return true;
        String text = ((TextView) view).getText().toString().trim();
        return text.equals("›") || text.equals("❯") || text.equals(">");
    }
    public static float baselineCenter(TextView view) {
        // Chevrons and views with no baseline (getBaseline returns -1) use half their height.
        if (isChevron(view) || view.getBaseline() < 0) return view.getHeight() / 2f;
        Paint.FontMetrics metrics = view.getPaint().getFontMetrics();
        // ascent is negative and descent positive, so this lands mid-glyph: baseline 40, ascent
        // -30, descent 8 gives 40 + (-22)/2 = 29 from the view's top.
        return view.getBaseline() + (metrics.ascent + metrics.descent) / 2f;
    }
    public static void centerVertically(TextView view) {
        // Keeps the horizontal and layout-direction bits and replaces any vertical gravity, so
        // START|TOP becomes START|CENTER_VERTICAL.
        view.setGravity(view.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK | Gravity.CENTER_VERTICAL);
    }
    /**
     * Strokes a right-pointing chevron centered in its bounds, with all sizes in dp scaled by the
     * density given at construction.
     */
    public static final class Chevron extends Drawable {
        /**
         * In dp; used for the chevron box's width and minimum width, with a fixed 48dp height.
         */
        static final int SIZE = 28;
        public final float density;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public Chevron(float density) {
            this.density = density;
            paint.setColor(0xFF515651);
            paint.setStrokeWidth(1.8f * density);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float center = bounds.exactCenterX();
            float middle = bounds.exactCenterY();
            Path path = new Path();
            // The arrow spans 7dp wide and 14dp tall with its tip on the right; at density 2 that
            // is 14 by 28 pixels.
            path.moveTo(center - 3.5f * density, middle - 7f * density);
            path.lineTo(center + 3.5f * density, middle);
            path.lineTo(center - 3.5f * density, middle + 7f * density);
            canvas.drawPath(path, paint);
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
        /**
         * Only the stroke pixels are painted, so the rest of the bounds stays see-through.
         */
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
    /**
     * apply fills anchor, marker, hasChevron and rows before each realign; the observer field
     * holds the ViewTreeObserver registered while attached.
     */
    public static final class Tracker implements ViewTreeObserver.OnGlobalLayoutListener, View.OnAttachStateChangeListener {
        public final LinearLayout row;
        public TextView anchor;
        public View marker;
        public boolean hasChevron;
        public List<View> rows = Collections.emptyList();
        public ViewTreeObserver observer;
        public Tracker(LinearLayout row) {
            this.row = row;
        }
        @Override public void onGlobalLayout() {
            realign();
        }
        // Shifts each trailing view so its visual center lines up with the anchor text.
        public final void realign() {
            // Until layout has given the row and anchor a height, positions would all be zero, so
            // nothing is moved.
            if (anchor == null || row.getHeight() == 0 || anchor.getHeight() == 0) return;
            Rect bounds = new Rect(0, 0, anchor.getWidth(), anchor.getHeight());
            // Converts the anchor's box into row coordinates, so the target is measured from the
            // row's top even when the anchor sits inside the marker column.
            row.offsetDescendantRectToMyCoords(anchor, bounds);
            float target = bounds.top + baselineCenter(anchor);
            if (hasChevron && marker != null) {
                Rect rowBounds = new Rect(0, 0, marker.getWidth(), marker.getHeight());
                row.offsetDescendantRectToMyCoords(marker, rowBounds);
                // With a chevron present, every trailing view centers on the marker's geometric
                // middle rather than the anchor's glyph center.
                target = rowBounds.top + marker.getHeight() / 2f;
            }
            for (View child : rows) {
                // Toggles and non-text views align their geometric center; texts align their glyph
                // center.
                float center = child instanceof CompoundButton || !(child instanceof TextView) ? child.getHeight() / 2f : baselineCenter((TextView) child);
                float gap = 0f;
                if (hasChevron && RowAlignment.isPlainText(child) && !RowAlignment.isChevron(child)) {
                    boolean numeric = false;
                    if (RowAlignment.isPlainText(child)) {
                        CharSequence text = ((TextView) child).getText();
                        for (int index = 0; index < text.length(); index += 1) {
                            if (Character.isDigit(text.charAt(index))) { numeric = true; break; }
                        }
                    }
                    // With a chevron in the row, texts containing no digit sit 2dp lower; texts
                    // with any digit get no gap.
                    gap = numeric ? 0f : CompactPages.dp(row, 2);
                }
                boolean guardModuleOn = hasChevron && RowAlignment.isPlainText(child) && !RowAlignment.isChevron(child)
                        && "守护模块".contentEquals(anchor.getText())
                        && "已开启".contentEquals(((TextView) child).getText());
                // This one label and status pair gets 1dp instead of the usual gap.
                if (guardModuleOn) gap = CompactPages.dp(row, 1);
                // getTop ignores translation, so the result is stable across passes: target 60,
                // gap 0, top 40, center 12 gives 8.
                float translation = target + gap - child.getTop() - center;
                // Changes of a quarter pixel or less are skipped, so layout passes that trigger
                // realign don't keep resetting the same translation.
                if (Math.abs(child.getTranslationY() - translation) > 0.25f) child.setTranslationY(translation);
            }
        }
        @Override public void onViewAttachedToWindow(View view) {
            // The observer is kept so the same instance is unregistered on detach; the isAlive
            // check covers an observer that has since been replaced.
            observer = row.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(this);
            realign();
        }
        @Override public void onViewDetachedFromWindow(View view) {
            if (observer != null && observer.isAlive()) observer.removeOnGlobalLayoutListener(this);
            observer = null;
        }
    }
}
