package io.github.k7767c.adzen;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/** The notification listener behind OTP copy; OtpSupport holds the logic. */
public final class CodeListener extends NotificationListenerService {
    @Override
    public void onListenerConnected() {
        OtpSupport.connected(this);
    }

    @Override
    public void onListenerDisconnected() {
        OtpSupport.disconnected(this);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        OtpSupport.posted(this, notification);
    }
}
