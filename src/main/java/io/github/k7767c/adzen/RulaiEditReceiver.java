/*
 * Toggles an editing mode from an ongoing notification. updateNotification shows the notification
 * only while the "rulai" preference is on; tapping it broadcasts ACTION back to this receiver.
 * toggle switches "rulai_editor", bumps a command counter, notifies a content URI and refreshes
 * the notification text.
 */
package io.github.k7767c.adzen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public final class RulaiEditReceiver extends BroadcastReceiver {
    static final String ACTION = "io.github.example.adzen.TOGGLE_EDITOR";
    private static final String CHANNEL = "rulai_editor";
    private static final int NOTIFICATION = 29301;

    @Override public void onReceive(Context context, Intent intent) {
        if (intent != null && ACTION.equals(intent.getAction())) toggle(context);
    }

    public static void updateNotification(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        // With the feature off, the notification is cancelled and no channel is created.
        if (!context.getSharedPreferences("independent_v1", Context.MODE_PRIVATE).getBoolean("rulai", false)) {
            manager.cancel(NOTIFICATION);
            return;
        }
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "屏蔽编辑", NotificationManager.IMPORTANCE_LOW));
        boolean enabled = context.getSharedPreferences("independent_v1", Context.MODE_PRIVATE).getBoolean("rulai_editor", false);
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_edit)
                .setContentTitle("屏蔽编辑")
                .setContentText(enabled ? "编辑已开启，点击退出编辑" : "编辑已退出，点击进入编辑")
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        Intent action = new Intent(context, RulaiEditReceiver.class).setAction(ACTION);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across updates; the
        // intent needs no fill-in, so it is immutable.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, action,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pending).setAutoCancel(false);
        try {
            manager.notify(NOTIFICATION, builder.build());
        } catch (SecurityException ignored) {
            ConfigBridge.log("请允许Adzen显示通知，以使用屏蔽编辑通知");
        }
    }

    public static void toggle(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("independent_v1", Context.MODE_PRIVATE);
        // If the feature was off, toggling always turns editing on and the feature too; otherwise
        // editing is inverted.
        boolean enabled = !preferences.getBoolean("rulai", false)
                || !preferences.getBoolean("rulai_editor", false);
        preferences.edit()
                .putBoolean("rulai", true)
                .putBoolean("rulai_editor", enabled)
                .putLong("rulai_editor_command", preferences.getLong("rulai_editor_command", 0L) + 1L)
                .apply();
        // Observers of this URI are told to reread after the edit is queued; apply updates the
        // in-memory preferences at once.
        context.getContentResolver().notifyChange(Uri.parse("content://io.github.example.adzen.rulai"), null);
        updateNotification(context);
    }
}
