/*
 * Takes a scaled screenshot of the window that holds an anchor view, for the activity's own window
 * or for other windows registered earlier. register maps each decor view to its window, and
 * capture uses that map when the anchor is not the activity's decor. capture checks the tag,
 * secure flags and size, allocates a bitmap of at most 768×1280, and request runs the pixel copy,
 * retrying once after a short delay on timeout or missing data. Every path ends in exactly one
 * Result: a bitmap on success, or a null image and a message.
 */
package io.github.k7767c.adzen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

final class RulaiWindowCapture {
    /**
     * Weak keys and weak window values let closed windows drop out of the map without being
     * unregistered.
     */
    private static final Map<View, WeakReference<Window>> WINDOWS = new WeakHashMap<>();

    private RulaiWindowCapture() {
    }

    static void register(Window window) {
        if (window == null) return;
        View decor = window.getDecorView();
        // Decor views carrying the tool-window tag are never registered, so the module's own
        // windows are not capture targets.
        if ("io.github.example.adzen.rulai.tool-window".equals(decor.getTag())) return;
        WINDOWS.put(decor, new WeakReference<>(window));
    }

    static void capture(Activity activity, View anchor, Consumer<Result> callback) {
        // The default copy runs PixelCopy with a main-looper handler, so the result callback
        // always runs on the main thread.
        capture(activity, anchor, callback, (window, bitmap, listener) -> PixelCopy.request(
                window, bitmap, result -> listener.accept(result),
                new Handler(Looper.getMainLooper())));
    }

    static void capture(Activity activity, View anchor, Consumer<Result> callback, Copy copy) {
        if (anchor == null || "io.github.example.adzen.rulai.tool-window".equals(anchor.getTag())) {
            callback.accept(new Result(null, "目标窗口不可用，请重新抓取"));
            return;
        }
        Window window = activity.getWindow();
        // An anchor that is not the activity's decor view is looked up in the registry; an
        // unregistered or collected window ends in the reopen-the-dialog message.
        if (window.getDecorView() != anchor) {
            WeakReference<Window> reference = WINDOWS.get(anchor);
            window = reference == null ? null : reference.get();
        }
        if (window == null) {
            callback.accept(new Result(null, "无法取得目标弹窗的截图窗口，请关闭弹窗后重新打开再抓取"));
            return;
        }
        // Either the target window or the hosting activity being secure blocks the screenshot.
        if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0
                || (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_SECURE) != 0) {
            callback.accept(new Result(null, "此页面禁止截图，仍可使用节点信息定位"));
            return;
        }
        if (anchor.getWidth() <= 0 || anchor.getHeight() <= 0) {
            callback.accept(new Result(null, "页面尚未绘制，请稍后重新抓取"));
            return;
        }
        // Shrinks only: a 1080×2400 anchor gives min(0.711, 0.533) = 0.533 and a 576×1280 bitmap.
        float scale = Math.min(1f, Math.min(768f / anchor.getWidth(),
                1280f / anchor.getHeight()));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(anchor.getWidth() * scale)),
                Math.max(1, Math.round(anchor.getHeight() * scale)), Bitmap.Config.ARGB_8888);
        request(activity, anchor, window, bitmap, callback, copy, 0);
    }

    private static void request(Activity activity, View anchor, Window window, Bitmap bitmap,
            Consumer<Result> callback, Copy copy, int attempt) {
        try {
            copy.request(window, bitmap, result -> {
                // Checked first, so a finished activity never gets a retry or a bitmap.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    bitmap.recycle();
                    callback.accept(new Result(null, "页面已关闭，请重新抓取"));
                } else if (result == PixelCopy.SUCCESS) {
                    // On success the bitmap is not recycled; it passes to the callback.
                    callback.accept(new Result(bitmap, ""));
                } else if (attempt == 0 && (result == PixelCopy.ERROR_SOURCE_NO_DATA
                        || result == PixelCopy.ERROR_TIMEOUT)) {
                    anchor.postDelayed(() -> request(activity, anchor, window, bitmap, callback,
                            copy, 1), 32);
                } else {
                    bitmap.recycle();
                    callback.accept(new Result(null,
                            "窗口截图失败，请待页面加载完成后重试；本次仅显示节点信息"));
                }
            });
        } catch (RuntimeException ignored) {
            // A synchronous throw from the copy call still recycles the bitmap and reports once.
            bitmap.recycle();
            callback.accept(new Result(null, "当前窗口无法截图，本次仅显示节点信息"));
        }
    }

    /**
     * Lets a different copy routine stand in for PixelCopy; the callback receives a PixelCopy
     * result code.
     */
    interface Copy {
        void request(Window window, Bitmap bitmap, Consumer<Integer> callback);
    }

    /**
     * image is null whenever error is non-empty; on success error is the empty string.
     */
    record Result(Bitmap image, String error) {
    }
}
