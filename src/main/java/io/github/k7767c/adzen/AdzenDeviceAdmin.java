package io.github.k7767c.adzen;

import android.app.admin.DeviceAdminReceiver;

/**
 * No callbacks are overridden; every one keeps the DeviceAdminReceiver default.
 */
public final class AdzenDeviceAdmin extends DeviceAdminReceiver {
}
