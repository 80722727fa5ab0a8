package io.github.k7767c.adzen;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

final class AccessibilityStatus {
    private AccessibilityStatus() {
    }

    /**
     * Combines the manager list, the secure setting and the live connection; any source that
     * throws just leaves its defaults.
     */
    static Snapshot read(Context context) {
        boolean connected = BajieService.connected();
        ComponentName componentName = new ComponentName(context, BajieService.class);
        boolean configured = false;
        boolean readable = false;
        try {
            AccessibilityManager manager = context.getSystemService(AccessibilityManager.class);
            // FEEDBACK_ALL_MASK requests services of every feedback type.
            List<AccessibilityServiceInfo> services = manager == null ? null : manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
            if (services != null) {
                readable = true;
                try {
                    for (AccessibilityServiceInfo serviceInfo : services) {
                        ResolveInfo resolveInfo = serviceInfo.getResolveInfo();
                        if (resolveInfo != null && resolveInfo.serviceInfo != null && componentName.equals(new ComponentName(resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name))) {
                            configured = true;
                        }
                    }
                } catch (RuntimeException e) {
                }
            }
        } catch (RuntimeException e) {
        }
        String enabledServices = null;
        try {
            enabledServices = Settings.Secure.getString(context.getContentResolver(), "enabled_accessibility_services");
        } catch (RuntimeException e) {
        }
        if (enabledServices != null) {
            try {
                // The setting is a colon-separated list of flattened component names; an
                // unparseable entry yields null and never matches.
                for (String entry : enabledServices.split(":")) {
                    if (componentName.equals(ComponentName.unflattenFromString(entry))) {
                        configured = true;
                    }
                }
            } catch (RuntimeException e) {
            }
            // The setting counts as readable even when no entry matched.
            readable = true;
        }
        int enabled = -1;
        try {
            enabled = Settings.Secure.getInt(context.getContentResolver(), "accessibility_enabled", -1);
        } catch (RuntimeException e) {
        }
        // A connected service counts as granted even if neither list names it.
        boolean granted = configured || connected;
        String permission = "未开启";
        // Only an explicit 0 for the master switch overrides granted; -1, meaning unread, does
        // not.
        if (enabled == 0) {
            if (configured) {
                permission = "已配置，系统总开关关闭";
            }
        } else if (granted) {
            permission = "已开启";
        } else if (!readable) {
            permission = "未知（系统暂不可读取）";
        }
        return new Snapshot(permission, granted, connected);
    }

    record Snapshot(String permission, boolean granted, boolean connected) {
        String summary() {
            StringBuilder sb = new StringBuilder("无障碍权限：");
            sb.append(this.permission);
            sb.append("\n无障碍服务：");
            sb.append(this.connected ? "已连接" : "未连接");
            return sb.toString();
        }
    }
}
