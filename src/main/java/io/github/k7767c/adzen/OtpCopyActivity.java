/*
 * Receives a code in the intent's code extra. It finishes at once unless the code is 4 to 8 ASCII
 * digits and the code preference flag is on. The copy waits for window focus because reading the
 * clip back to verify it needs focus on recent Android versions.
 */
package io.github.k7767c.adzen;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

/** Copies a verification code to the clipboard once this activity has window focus; falls back to showing the code as selectable text. */
public final class OtpCopyActivity extends Activity {
    public String code; public boolean copied; public TextView messageView;
    @Override public void onCreate(Bundle state) {
        super.onCreate(state); code = getIntent().getStringExtra("code"); if (code == null || !code.matches("[0-9]{4,8}") || !getSharedPreferences("independent_v1", Context.MODE_PRIVATE).getBoolean("code", false)) { finish(); return; }
        // FLAG_SECURE keeps the code out of screenshots and the recents thumbnail while the
        // fallback text is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); messageView = new TextView(this); messageView.setText("正在复制验证码"); messageView.setPadding(32, 32, 32, 32); setContentView(messageView);
    }
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        // Setting copied first limits the attempt to one, even if focus is lost and regained.
        super.onWindowFocusChanged(hasFocus); if (!hasFocus || copied || code == null || isFinishing()) return; copied = true;
        // The clip is read back and compared with the code; a null clip, a mismatch or any
        // RuntimeException leaves the activity open with the code as selectable text.
        try { OtpSupport.copyToClipboard(this, code); ClipData primary = getSystemService(ClipboardManager.class).getPrimaryClip(); if (primary == null || !code.contentEquals(primary.getItemAt(0).coerceToText(this))) throw new IllegalStateException(); Toast.makeText(this, "验证码已复制", Toast.LENGTH_SHORT).show(); finish();
        } catch (RuntimeException e) { messageView.setText("长按验证码复制：\n" + code); messageView.setTextIsSelectable(true); }
    }
}
