/*
 * After boot, restarts the DNS filtering VPN service when both auto-start and DNS filtering are
 * switched on; when it can't, it leaves a message in DnsFilterService.failure instead.
 */
package io.github.k7767c.adzen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

public final class DnsBootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        LocalData prefs = new LocalData(context);
        if (!prefs.flag("dns_auto_start", false) || !prefs.flag("dns_enabled", false)) return;
        try {
            // A non-null intent from prepare means VPN consent must be given again, and a boot
            // receiver cannot show that prompt.
            if (VpnService.prepare(context) != null) {
                DnsFilterService.failure = "开机恢复需要重新授权 VPN";
                return;
            }
            context.startForegroundService(new Intent(context, DnsFilterService.class));
        } catch (RuntimeException e) {
            DnsFilterService.failure = "开机恢复失败，请手动开启代理";
        }
    }
}
