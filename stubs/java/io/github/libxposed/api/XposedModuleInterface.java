// Stand-in for the libxposed framework API io.github.libxposed.api.XposedModuleInterface, which
// cannot be had here: the callbacks a module gets.
package io.github.libxposed.api;

public interface XposedModuleInterface {
    default void onPackageReady(PackageReadyParam param) {}

    interface PackageReadyParam {
        String getPackageName();
    }
}
