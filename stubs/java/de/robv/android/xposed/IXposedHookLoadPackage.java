// Stand-in for the Xposed framework's de.robv.android.xposed.IXposedHookLoadPackage (legacy API):
// the entry named in assets/xposed_init gets this call for each package loaded in a process.
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam param) throws Throwable;
}
