package io.github.k7767c.adzen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/** The root manager apps found by package name, opened on their superuser screen where they have one. */
final class RootManagers {
    private static final Manager[] KNOWN = {
            new Manager("Magisk", "com.topjohnwu.magisk", true),
            new Manager("KernelSU", "me.weishu.kernelsu", false),
            new Manager("KernelSU Next", "com.rifsxd.ksunext", false),
            new Manager("APatch", "me.bmax.apatch", false),
    };

    private RootManagers() {
    }

    /**
     * @param direct true when {@link #open} lands on the superuser screen; Magisk reads it from
     *               the "section" extra of its launch intent.
     */
    record Manager(String name, String packageName, boolean direct) {
    }

    static List<Manager> installed(Context context) {
        PackageManager packages = context.getPackageManager();
        List<Manager> found = new ArrayList<>();
        for (Manager manager : KNOWN)
            if (packages.getLaunchIntentForPackage(manager.packageName()) != null) found.add(manager);
        return found;
    }

    static boolean open(Activity activity, Manager manager) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(manager.packageName());
        if (intent == null) return false;
        if (manager.direct()) intent.putExtra("section", "superuser");
        try {
            activity.startActivity(intent);
            return true;
        } catch (RuntimeException error) {
            return false;
        }
    }
}
