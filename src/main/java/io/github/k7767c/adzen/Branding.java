/*
 * Keeps the application Context set by install() and uses it in about() to swap the compiled
 * VERSION_NAME inside a text for the installed versionName.
 */
package io.github.k7767c.adzen;

import android.content.Context;

/** Replaces the built-in version in texts with the installed version name. */
public final class Branding {
    public static Context appContext;
    public static void install(Context context) {
        appContext = context.getApplicationContext();
    }
    /**
     * Any failure, including about() being called before install(), returns the text unchanged.
     */
    public static String about(String fallback) {
        try {
            return fallback.replace(BuildConfig.VERSION_NAME, appContext.getPackageManager()
                    .getPackageInfo(appContext.getPackageName(), 0).versionName);
        } catch (Exception ignored) { return fallback; }
    }
}
