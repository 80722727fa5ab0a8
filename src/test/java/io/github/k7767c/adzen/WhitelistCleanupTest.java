package io.github.k7767c.adzen;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WhitelistCleanupTest {
    @Test
    public void dropsRemovedPackageAndKeepsReplacedOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = context.getSharedPreferences("independent_v1", 0);
        Set<String> both = Set.of("com.example.gone", "com.example.kept");
        preferences.edit().putStringSet("whitelist", both).putStringSet("disabled", both).putStringSet("dns_apps", both)
                .putString("default_app_rules", "{\"com.example.gone\":{\"a\":true},\"com.example.kept\":{\"a\":true}}").commit();

        WhitelistCleanup.event(context, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.kept"))
                .putExtra(Intent.EXTRA_REPLACING, true));
        WhitelistCleanup.event(context, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gone")));

        for (String key : new String[] {"whitelist", "disabled", "dns_apps"})
            assertEquals(key, Set.of("com.example.kept"), preferences.getStringSet(key, null));
        JSONObject defaults = new JSONObject(preferences.getString("default_app_rules", "{}"));
        assertEquals(1, defaults.length());
        assertEquals(true, defaults.has("com.example.kept"));
    }
}
