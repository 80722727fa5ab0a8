package io.github.k7767c.adzen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;

final class ForegroundNotice {
    static void start(Service service, int i, String str, String str2, Class<?> cls) {
        // Importance 2 is IMPORTANCE_LOW. Repeated calls reuse the existing "operation" channel.
        service.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("operation", "运行状态", 2));
        // 201326592 is FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE. The request code i also serves as the
        // notification id.
        PendingIntent activity = PendingIntent.getActivity(service, i, new Intent(service, HomeActivity.class), 201326592);
        PendingIntent service2 = PendingIntent.getService(service, i, new Intent(service, cls).setAction("STOP"), 201326592);
        Notification notificationBuild = new Notification.Builder(service, "operation").setSmallIcon(R.drawable.ic_notice).setContentTitle(str).setContentText(str2).setContentIntent(activity).setOngoing(true).addAction(new Notification.Action.Builder(null, "停止", service2).build()).build();
        // From API 34 a foreground service type is required. 1073741824 is
        // FOREGROUND_SERVICE_TYPE_SPECIAL_USE.
        if (Build.VERSION.SDK_INT >= 34) {
            service.startForeground(i, notificationBuild, 1073741824);
        } else {
            service.startForeground(i, notificationBuild);
        }
    }
}
