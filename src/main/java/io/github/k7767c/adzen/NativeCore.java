/*
 * Gives Java access to three native rule-matching checks. Each public wrapper makes sure the
 * library is loaded and then passes its arguments unchanged to the matching native method. load
 * tries the normal library lookup first. If that fails and module() has set a path, load tries a
 * path inside that APK for each supported ABI of the current bitness, in the order the platform
 * lists them.
 */
package io.github.k7767c.adzen;

import android.os.Build;

public final class NativeCore {
    /**
     * loaded is volatile so the unsynchronized checks in the wrappers see a finished load.
     * modulePath is read and written only under the class lock.
     */
    private static volatile boolean loaded; private static String modulePath;

    private native static boolean path0(String rulePath, String viewPath, String mode, String ruleActivity,
                                        String ruleClass, boolean isRoot);
    private native static boolean selectors0(String ruleText, String ruleViewId, String ruleActivity, String ruleClass,
                                             String viewText, String viewResourceName, String activity, String viewClass);
    private native static boolean alipay0(String packageName, String mode, String ruleActivity, String activity,
                                          String ruleClass, String ruleText, String ruleViewId, String rulePath);

    public static synchronized void load() {
        if (loaded) return;
        // loaded is set only after a load succeeds, so a failed attempt is retried on the next
        // call.
        try { System.loadLibrary("adzen_core"); loaded = true; return; }
        catch (UnsatisfiedLinkError first) {
            // Without a module path there is no fallback, so the original error is thrown.
            if (modulePath == null) throw first;
            // Fall back to loading the library straight from the module APK, one ABI at a time.
            UnsatisfiedLinkError last = first;
            // For example, a 64-bit process whose list begins with arm64-v8a first tries
            // modulePath + "!/lib/arm64-v8a/libadzen_core.so".
            String[] abis = android.os.Process.is64Bit() ? Build.SUPPORTED_64_BIT_ABIS : Build.SUPPORTED_32_BIT_ABIS;
            for (String abi : abis) {
                try { System.load(modulePath + "!/lib/" + abi + "/libadzen_core.so"); loaded = true; return; }
                catch (UnsatisfiedLinkError e) { last = e; }
            }
            // When every ABI fails, only the error from the last attempt is thrown.
            throw last;
        }
    }

    public static synchronized void module(String path) { modulePath = path; }

    public static boolean path(String rulePath, String viewPath, String mode, String ruleActivity,
                               String ruleClass, boolean isRoot) {
        // Two threads may both see loaded as false here, but load is synchronized and checks
        // again, so the library is loaded only once.
        if (!loaded) load();
        return path0(rulePath, viewPath, mode, ruleActivity, ruleClass, isRoot);
    }

    public static boolean selectors(String ruleText, String ruleViewId, String ruleActivity, String ruleClass,
                                    String viewText, String viewResourceName, String activity, String viewClass) {
        if (!loaded) load();
        return selectors0(ruleText, ruleViewId, ruleActivity, ruleClass, viewText, viewResourceName, activity, viewClass);
    }

    public static boolean alipay(String packageName, String mode, String ruleActivity, String activity,
                                 String ruleClass, String ruleText, String ruleViewId, String rulePath) {
        if (!loaded) load();
        return alipay0(packageName, mode, ruleActivity, activity, ruleClass, ruleText, ruleViewId, rulePath);
    }
}
