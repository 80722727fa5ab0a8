/*
 * Produces and checks tiny JPEG previews of a view, carried as Base64 strings, with an empty
 * string meaning "no preview". capture refuses secure windows and any view tree holding a password
 * field, draws the view scaled into at most 96×72, and keeps the result only if it compresses to
 * 4096 bytes or less. validate and decode apply the same size limits to a stored string before it
 * is trusted as an image.
 */
package io.github.k7767c.adzen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

final class RulaiThumbnail {
    static final int WIDTH = 96;
    static final int HEIGHT = 72;
    static final int MAX_BYTES = 4096;
    /**
     * The Base64 length of MAX_BYTES: 4096 bytes make 1366 three-byte groups, each encoded as 4
     * characters, which gives 5464.
     */
    static final int MAX_ENCODED = 5464;

    private RulaiThumbnail() {
    }

    static String capture(Activity activity, View view) {
        // A view that is not laid out or not on screen gives no preview rather than a blank
        // bitmap.
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0 || !view.isShown()) {
            return "";
        }
        // Both the activity window and the view's own root window are checked, since the view may
        // sit in a separate window such as a dialog.
        if ((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_SECURE) != 0) {
            return "";
        }
        View root = view.getRootView();
        if (root.getLayoutParams() instanceof WindowManager.LayoutParams
                && (((WindowManager.LayoutParams) root.getLayoutParams()).flags
                & WindowManager.LayoutParams.FLAG_SECURE) != 0) {
            return "";
        }
        // Breadth-first walk over the view tree capped at 2000 views; a tree larger than the cap
        // is refused outright, not partly checked.
        List<View> queue = new ArrayList<>();
        queue.add(view);
        for (int index = 0; index < queue.size() && index < 2000; index++) {
            View current = queue.get(index);
            if (current instanceof TextView && ((TextView) current).getTransformationMethod()
                    instanceof PasswordTransformationMethod) {
                return "";
            }
            if (current instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) current;
                for (int child = 0; child < group.getChildCount(); child++) {
                    if (queue.size() >= 2000) return "";
                    queue.add(group.getChildAt(child));
                }
            }
        }
        Bitmap bitmap = null;
        try {
            // Shrinks only, never enlarges: a 1080×1920 view gives min(0.0889, 0.0375) = 0.0375
            // and a 41×72 bitmap, since 40.5 rounds to 41.
            float scale = Math.min(1f, Math.min((float) WIDTH / view.getWidth(),
                    (float) HEIGHT / view.getHeight()));
            bitmap = Bitmap.createBitmap(Math.max(1, Math.round(view.getWidth() * scale)),
                    Math.max(1, Math.round(view.getHeight() * scale)), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // JPEG keeps no alpha, so a white base decides how transparent areas look.
            canvas.drawColor(Color.WHITE);
            canvas.scale(scale, scale);
            view.draw(canvas);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Quality 50 JPEG; an image still over MAX_BYTES is dropped rather than recompressed.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 50, buffer)
                    || buffer.size() > MAX_BYTES) {
                return "";
            }
            return Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP);
        } catch (RuntimeException ignored) {
            return "";
        } finally {
            // Only the encoded string leaves this method, so the bitmap is recycled on every path.
            if (bitmap != null) bitmap.recycle();
        }
    }

    /**
     * An empty value is allowed and returned as is; a value that is too long or does not decode to
     * an image within the limits throws, otherwise the input is returned unchanged.
     */
    static String validate(String value) {
        if (value == null || value.isEmpty()) return "";
        if (value.length() > MAX_ENCODED) {
            throw new IllegalArgumentException("控件预览图片过大");
        }
        Bitmap bitmap = decode(value);
        if (bitmap == null) {
            throw new IllegalArgumentException("控件预览图片无效");
        }
        bitmap.recycle();
        return value;
    }

    static Bitmap decode(String value) {
        if (value == null || value.isEmpty() || value.length() > MAX_ENCODED) return null;
        try {
            // Base64.decode throws IllegalArgumentException on bad input, which the catch below
            // turns into null.
            byte[] bytes = Base64.decode(value, Base64.DEFAULT);
            if (bytes.length > MAX_BYTES) return null;
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // A bounds-only pass reads the size without allocating pixels, so oversized images are
            // rejected before a full decode.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                    || bounds.outWidth > WIDTH || bounds.outHeight > HEIGHT) {
                return null;
            }
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
