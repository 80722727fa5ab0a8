package io.github.k7767c.adzen;

import android.os.Build;

public final class NativeCore {
    /**
     * loaded is volatile so the unsynchronized checks in path, selectors and alipay see a load
     * made on another thread.
     */
    private static volatile boolean loaded; private static String modulePath;

    private native static boolean path0(String packageName, String elements, String exact, String suffix,
                                        String transparent, boolean feedOrStrict);
    private native static boolean selectors0(String pkg, String blocks, String blockWhole, String menuRoots,
                                             String menuClicks, String menuBlocks, String menuWhole, String forceHide);
    private native static boolean alipay0(String pkg, String tabIntent, String tabPredicates, String experimentKeys,
                                          String houseKeys, String sidechainKeys, String ancestorTypes, String childTypes);

    public static synchronized void load() {
        if (loaded) return;
        try { System.loadLibrary("adzen_core"); loaded = true; return; }
        catch (UnsatisfiedLinkError first) {
            // Without a module path there is no fallback, so the original error is rethrown.
            if (modulePath == null) throw first;
            // Fall back to loading the library straight from the module APK, one ABI at a time.
            UnsatisfiedLinkError last = first;
            // Only ABIs that match this process's bitness are tried, since a process cannot load a
            // library of the other width.
            String[] abis = android.os.Process.is64Bit() ? Build.SUPPORTED_64_BIT_ABIS : Build.SUPPORTED_32_BIT_ABIS;
            for (String abi : abis) {
                // The "!/" path names a library entry inside the APK zip. The first ABI that loads
                // ends the search.
                try { System.load(modulePath + "!/lib/" + abi + "/libadzen_core.so"); loaded = true; return; }
                catch (UnsatisfiedLinkError e) { last = e; }
            }
            // When every ABI fails, the error from the last attempt is thrown, not the first.
            throw last;
        }
    }

    /**
     * This must be set before the first successful load to take effect.
     */
    public static synchronized void module(String path) { modulePath = path; }

    public static boolean path(String packageName, String elements, String exact, String suffix,
                               String transparent, boolean feedOrStrict) {
        // A failed load throws UnsatisfiedLinkError to the caller, and the next call tries again.
        if (!loaded) load();
        return path0(packageName, elements, exact, suffix, transparent, feedOrStrict);
    }

    public static boolean selectors(String pkg, String blocks, String blockWhole, String menuRoots,
                                    String menuClicks, String menuBlocks, String menuWhole, String forceHide) {
        if (!loaded) load();
        return selectors0(pkg, blocks, blockWhole, menuRoots, menuClicks, menuBlocks, menuWhole, forceHide);
    }

    public static boolean alipay(String pkg, String tabIntent, String tabPredicates, String experiments,
                                 String houses, String sidechains, String ancestors, String children) {
        if (!loaded) load();
        return alipay0(pkg, tabIntent, tabPredicates, experiments, houses, sidechains, ancestors, children);
    }
}
