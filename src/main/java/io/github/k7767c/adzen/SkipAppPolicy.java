package io.github.k7767c.adzen;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Process;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class SkipAppPolicy {
    enum Kind { USER, SYSTEM, UNAVAILABLE }

    private static final Set<String> CORE =
            Set.of("android", "com.android.systemui", "com.android.settings",
            "com.android.permissioncontroller", "com.google.android.permissioncontroller",
            "com.android.packageinstaller", "com.google.android.packageinstaller");

    private final PackageManager packages;
    private final String ownPackage;

    SkipAppPolicy(Context context) {
        packages = context.getPackageManager();
        ownPackage = context.getPackageName();
    }

    Kind kind(String packageName) {
        if (packageName == null || packageName.isEmpty()) return Kind.UNAVAILABLE;
        if (packageName.equals(ownPackage) || CORE.contains(packageName) || isVendorSystemPackage(packageName)) {
            return Kind.SYSTEM;
        }
        try {
            ApplicationInfo info = packages.getApplicationInfo(packageName, 0);
            return kind(info, homePackage());
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
            return Kind.UNAVAILABLE;
        }
    }

    /** 解析当前默认桌面的包名，失败时返回空串。 */
    private String homePackage() {
        try {
            Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            ResolveInfo resolved = packages.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
            return resolved != null && resolved.activityInfo != null ? resolved.activityInfo.packageName : "";
        } catch (RuntimeException ex) {
            return "";
        }
    }

    private Kind kind(ApplicationInfo info, String home) {
        if (info.packageName.equals(ownPackage) || CORE.contains(info.packageName) || isVendorSystemPackage(info.packageName)
                || info.packageName.equals(home)) {
            return Kind.SYSTEM;
        }
        int mask = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        if ((info.flags & mask) != 0 || (info.uid >= 0 && info.uid % 100000 < Process.FIRST_APPLICATION_UID)) return Kind.SYSTEM;
        return Kind.USER;
    }

    /** 批量判定 Kind，home 只解析一次。 */
    Map<String, Kind> kinds(Collection<String> packageNames) {
        String home = homePackage();
        Map<String, Kind> result = new HashMap<>();
        for (String packageName : packageNames) {
            try {
                result.put(packageName, kind(packages.getApplicationInfo(packageName, 0), home));
            } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
                result.put(packageName, CORE.contains(packageName) || ownPackage.equals(packageName)
                        || isVendorSystemPackage(packageName) ? Kind.SYSTEM : Kind.UNAVAILABLE);
            }
        }
        return result;
    }

    /** 已安装的用户应用中，未在白名单且未被禁用的数量。 */
    int enabledUserCount(LocalData data) {
        Set<String> whitelist = data.packages("whitelist");
        Set<String> disabled = data.packages("disabled");
        String home = homePackage();
        int count = 0;
        for (ApplicationInfo info : packages.getInstalledApplications(0)) {
            if (kind(info, home) == Kind.USER && !whitelist.contains(info.packageName)
                    && !disabled.contains(info.packageName)) {
                count++;
            }
        }
        return count;
    }

    static boolean isVendorSystemPackage(String packageName) {
        return packageName != null && packageName.startsWith("com.coloros");
    }

    boolean isUser(String packageName) {
        return kind(packageName) == Kind.USER;
    }

    String reason(String packageName) {
        if (kind(packageName) == Kind.SYSTEM) return "系统应用或桌面，已自动屏蔽";
        return "应用未安装或暂不可见，暂不执行跳过";
    }
}
