/*
 * Puts the calling service in the foreground with an ongoing, low-importance notification. Tapping
 * it opens HomeActivity, and its single action sends a STOP intent back to the given service
 * class.
 */
package io.github.k7767c.adzen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

final class ForegroundNotice {
    static void start(Service service, int id, String title, String text, Class<?> serviceClass) {
        // Repeated calls reuse the existing "operation" channel.
        service.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("operation", "运行状态", NotificationManager.IMPORTANCE_LOW));
        // The request code id also serves as the notification id.
        PendingIntent openApp = PendingIntent.getActivity(service, id, new Intent(service, HomeActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Activity and service PendingIntents with the same request code do not replace each
        // other, so both can use id.
        PendingIntent stop = PendingIntent.getService(service, id, new Intent(service, serviceClass).setAction("STOP"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Ongoing, so the user cannot swipe it away while the service is running.
        Notification notification = new Notification.Builder(service, "operation").setSmallIcon(R.drawable.ic_notice).setContentTitle(title).setContentText(text).setContentIntent(openApp).setOngoing(true).addAction(new Notification.Action.Builder(null, "停止", stop).build()).build();
        // From API 34 a foreground service type is required.
        if (Build.VERSION.SDK_INT >= 34) {
            service.startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            service.startForeground(id, notification);
        }
    }
}
