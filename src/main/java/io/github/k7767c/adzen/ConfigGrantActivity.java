/*
 * Started for result by another app, this screen adds that app to the blocking scope and grants it
 * access to its provider path; it always finishes inside onCreate.
 */
package io.github.k7767c.adzen;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class ConfigGrantActivity extends Activity {
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Canceled is set first, so every early return or exception reports failure while still
        // carrying the extra.
        setResult(RESULT_CANCELED, new Intent().putExtra("rulai_config_grant", true));
        try {
            String caller = getCallingPackage();
            ComponentName expected = getCallingActivity();
            // getCallingPackage and getCallingActivity are only set when the screen is started for
            // result. The caller must match the calling activity's package and must not be this
            // package itself.
            if (caller == null || expected == null
                    || !caller.equals(expected.getPackageName())
                    || getPackageName().equals(caller)) return;
            // Throws for a package that is not installed, which ends in the catch with the
            // canceled result.
            getPackageManager().getApplicationInfo(caller, 0);
            SharedPreferences preferences = getSharedPreferences(
                    "independent_v1", MODE_PRIVATE);
            Set<String> scope = new HashSet<>(preferences.getStringSet(
                    "rulai_scope", Collections.emptySet()));
            scope.add(caller);
            preferences.edit().putStringSet("rulai_scope", scope).apply();
            // install syncs all grants from the updated scope; the explicit grant that follows
            // covers this caller.
            ConfigBridge.install(this);
            grantUriPermission(caller, ConfigBridge.contentUri(caller),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            setResult(RESULT_OK, new Intent().putExtra("rulai_config_grant", true));
        } catch (Exception e) {
            ConfigBridge.log("Automatic configuration grant failed: " + e);
        } finally {
            finish();
        }
    }
}
