/*
 * Checks that a posted notification carrying a six-digit code is ignored while the "code" flag in
 * independent_v1 is off. With the flag on, the same posted notification yields exactly one
 * OTP_COPY broadcast aimed at the android package, with the code as its "code" extra. It then
 * checks that OtpCopyActivity, started with that code, puts it on the clipboard once its window
 * has focus and then finishes. One listener and one notification are reused for both flag states,
 * so the flag alone changes the outcome.
 */
package io.github.k7767c.adzen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CodeListenerTest {
    @Test
    public void postedCodeGoesToTheSystemAndTheClipboard() {
        Application app = RuntimeEnvironment.getApplication();
        CodeListener listener = Robolectric.buildService(CodeListener.class).create().get();
        Notification sms = new Notification.Builder(app, "sms").setSmallIcon(android.R.drawable.sym_action_chat)
                .setContentTitle("短信").setContentText("您的验证码是 482913，5分钟内有效").build();
        StatusBarNotification posted = new StatusBarNotification("com.example.sms", "com.example.sms", 1, null,
                1000, 0, sms, Process.myUserHandle(), null, System.currentTimeMillis());

        app.getSharedPreferences("independent_v1", 0).edit().putBoolean("code", false).commit();
        listener.onNotificationPosted(posted);
        // With the flag off, the listener sends nothing, so the recorded broadcast list is still
        // empty.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        app.getSharedPreferences("independent_v1", 0).edit().putBoolean("code", true).commit();
        listener.onNotificationPosted(posted);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The first call sent nothing and the shadow keeps every broadcast, so a size of 1 shows
        // that one posted code gives one broadcast.
        assertEquals(1, sent.size());
        assertEquals("io.github.k7767c.adzen.OTP_COPY", sent.get(0).getAction());
        assertEquals("android", sent.get(0).getPackage());
        // The code is taken from the notification's content text, which also holds the five-minute
        // validity figure, and only the six digits are kept.
        assertEquals("482913", sent.get(0).getStringExtra("code"));

        ActivityController<OtpCopyActivity> copy = Robolectric.buildActivity(OtpCopyActivity.class,
                new Intent(app, OtpCopyActivity.class).putExtra("code", "482913")).setup();
        // Focus is given before the clipboard is read, since the copy is checked only after the
        // window has gained focus.
        copy.windowFocusChanged(true);
        assertEquals("482913", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(copy.get().isFinishing());
    }
}
