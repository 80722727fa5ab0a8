/*
 * Draws one of several small line icons, picked by an integer kind, on a 24-by-24 grid that is
 * stretched to the view's size. The constructor fixes the kind. color() can change the colour at
 * any time and triggers a redraw. onDraw sets the stroke style, then draws the chosen shape
 * through the dot, line and path helpers, which all share the single Paint.
 */
package io.github.k7767c.adzen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class Symbols extends View {
    /**
     * The one Paint used by every helper; onDraw sets its stroke settings on each pass, and dot
     * switches it to fill only briefly.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Kinds 0 to 8 each have their own shape; any other value draws the default axes with three
     * bars.
     */
    private final int kind;

    Symbols(Context context, int kind, int color) {
        super(context);
        this.kind = kind;
        color(color);
        // The icon is decorative, so screen readers skip it.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void color(int color) {
        paint.setColor(color);
        // Asks for a redraw so a colour change after construction shows on the next frame.
        invalidate();
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        c.save();
        // Maps grid units to pixels on each axis separately; a 48-pixel-wide view gives a factor
        // of 2, so x=12 lands at pixel 24, and a non-square view stretches the shape.
        c.scale(getWidth() / 24f, getHeight() / 24f);
        paint.setStyle(Paint.Style.STROKE);
        // In grid units, so after scaling by 2 the stroke is 3.4 pixels wide.
        paint.setStrokeWidth(1.7f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        switch (kind) {
            case 0 -> {
                c.drawOval(4, 6, 20, 21, paint);
                path(c, 5, 8, 3, 2, 10, 6);
                path(c, 14, 6, 21, 2, 19, 8);
                c.drawOval(8, 13, 16, 18, paint);
                dot(c, 9, 10); dot(c, 15, 10); dot(c, 10.5f, 15.5f); dot(c, 13.5f, 15.5f);
            }
            case 1 -> {
                c.drawCircle(12, 9, 7, paint);
                c.drawArc(5, 7, 19, 23, 0, 180, false, paint);
                line(c, 7, 14, 9, 21); line(c, 17, 14, 15, 21);
                dot(c, 9, 9); dot(c, 15, 9);
            }
            case 2 -> {
                c.drawOval(5, 5, 19, 21, paint);
                c.drawCircle(3, 12, 2, paint); c.drawCircle(21, 12, 2, paint);
                path(c, 6, 6, 8, 2, 12, 5, 16, 2, 18, 6);
                line(c, 8, 10, 10, 11); line(c, 14, 11, 16, 10);
                c.drawArc(8, 12, 16, 18, 0, 180, false, paint);
            }
            case 3 -> {
                c.drawCircle(12, 12, 6, paint); c.drawCircle(12, 12, 2, paint);
                for (int i = 0; i < 8; i++) {
                    // Eight rays at 45-degree steps between radius 8 and 10 around (12,12); i=2
                    // gives a ray from (12,20) to (12,22), below the centre because canvas y grows
                    // downward.
                    double a = i * Math.PI / 4;
                    line(c, (float) (12 + 8 * Math.cos(a)), (float) (12 + 8 * Math.sin(a)),
                            (float) (12 + 10 * Math.cos(a)), (float) (12 + 10 * Math.sin(a)));
                }
            }
            // Eleven x,y pairs form one polyline that ends where it starts.
            case 4 -> path(c, 6, 2, 18, 2, 18, 5, 8, 19, 18, 19, 18, 22, 6, 22, 6, 19, 16, 5, 6, 5, 6, 2);
            case 5 -> { c.drawCircle(12, 12, 9, paint); line(c, 6, 6, 18, 18); }
            case 6 -> {
                c.drawCircle(12, 12, 9, paint);
                c.drawOval(8, 3, 16, 21, paint);
                line(c, 3, 12, 21, 12);
            }
            case 7 -> {
                c.drawRect(5, 3, 19, 21, paint);
                line(c, 8, 8, 16, 8); line(c, 8, 12, 16, 12); line(c, 8, 16, 14, 16);
            }
            case 8 -> {
                // Draws lines at y = 5, 12 and 19; each circle below sits on one of them.
                for (int y = 5; y <= 19; y += 7) line(c, 3, y, 21, y);
                c.drawCircle(8, 5, 2, paint); c.drawCircle(16, 12, 2, paint); c.drawCircle(10, 19, 2, paint);
            }
            default -> { line(c, 3, 3, 3, 21); line(c, 3, 21, 22, 21); line(c, 8, 17, 8, 12); line(c, 13, 17, 13, 8); line(c, 18, 17, 18, 4); }
        }
        // Pairs with save() so the scale does not carry over to later drawing on this canvas.
        c.restore();
    }

    private void dot(Canvas c, float x, float y) {
        // Fills a dot of radius 0.8 grid units, then restores the earlier style so the strokes
        // that follow are not filled.
        Paint.Style s = paint.getStyle(); paint.setStyle(Paint.Style.FILL); c.drawCircle(x, y, .8f, paint); paint.setStyle(s);
    }

    private void line(Canvas c, float x1, float y1, float x2, float y2) { c.drawLine(x1, y1, x2, y2, paint); }

    /**
     * Reads values as x,y pairs: the first pair starts the path and each later pair adds a
     * segment; an odd count throws ArrayIndexOutOfBoundsException at v[i + 1].
     */
    private void path(Canvas c, float... v) {
        Path p = new Path(); p.moveTo(v[0], v[1]);
        for (int i = 2; i < v.length; i += 2) p.lineTo(v[i], v[i + 1]);
        c.drawPath(p, paint);
    }
}
