package io.github.k7767c.adzen;

import android.accessibilityservice.AccessibilityService;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

final class SkipHint {
    private final AccessibilityService service;
    private final Handler main = new Handler(Looper.getMainLooper());
    private View view;

    SkipHint(AccessibilityService service) {
        this.service = service;
    }

    void show() {
        LocalData data = new LocalData(service);
        if (!data.flag("remind", true)) return;
        String text = data.text("hint_text", "跳过");
        if (text.isEmpty()) text = "跳过";
        if (data.flag("system_toast", false)) {
            Toast.makeText(service, text, Toast.LENGTH_SHORT).show();
            return;
        }

        close();
        TextView hint = new TextView(service);
        hint.setText(text);
        hint.setTextSize(20);
        hint.setTextColor(0xFF000000);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(12, 4, 12, 4);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.y = Math.round(112 * service.getResources().getDisplayMetrics().density);
        try {
            service.getSystemService(WindowManager.class).addView(hint, params);
            view = hint;
            main.postDelayed(this::close, 1600);
        } catch (RuntimeException ignored) {
            view = null;
        }
    }

    void close() {
        main.removeCallbacksAndMessages(null);
        if (view != null) {
            try {
                service.getSystemService(WindowManager.class).removeView(view);
            } catch (RuntimeException ignored) {
            }
            view = null;
        }
    }
}
