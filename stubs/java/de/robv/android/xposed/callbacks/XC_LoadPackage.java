// Stand-in for the Xposed framework's de.robv.android.xposed.callbacks.XC_LoadPackage (legacy
// API): only the parameter handed to IXposedHookLoadPackage.
package de.robv.android.xposed.callbacks;

public final class XC_LoadPackage {
    private XC_LoadPackage() {}

    public static final class LoadPackageParam {
        public String packageName;
        public String processName;
        public ClassLoader classLoader;
    }
}
