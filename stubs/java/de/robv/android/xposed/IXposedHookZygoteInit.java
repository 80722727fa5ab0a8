// Stand-in for the Xposed framework's de.robv.android.xposed.IXposedHookZygoteInit (legacy API):
// the entry gets the module's APK path once, before any package loads.
package de.robv.android.xposed;

public interface IXposedHookZygoteInit {
    void initZygote(StartupParam param) throws Throwable;

    final class StartupParam {
        public String modulePath;
    }
}
