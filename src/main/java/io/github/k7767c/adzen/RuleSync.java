/*
 * Rebuilds the saved package scope and starts rule syncs on one background thread. syncRules
 * merges the configured scope with the packages of the hide rules and validates each name. It then
 * commits the set, installs the config and notifies content observers. request uses the running
 * flag to refuse a second sync while one is claimed, then queues a task.
 */
package io.github.k7767c.adzen;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import io.github.k7767c.adzen.hardened.HintOrSyncTask;
import io.github.k7767c.adzen.hardened.NamedThreadFactory;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

public final class RuleSync {
    public static final AtomicBoolean running = new AtomicBoolean();
    /**
     * A single thread runs queued tasks one at a time, in submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));

    public static void syncRules(Context context) throws JSONException {
        context = context.getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences("independent_v1", Context.MODE_PRIVATE);
        Set<String> packages = new HashSet<>();
        // Names equal to the app's own package are skipped silently; any other name must be
        // letters, digits or underscores with at least one dot, e.g. "com.example" passes while
        // "example" throws, aborting the whole sync before anything is saved.
        for (String configuredPackage : preferences.getStringSet("rulai_scope", Collections.emptySet())) {
            if (SelfProtection.blocked(configuredPackage)) continue;
            if (configuredPackage == null || !configuredPackage.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+")) throw new JSONException("应用包名无效");
            packages.add(configuredPackage);
        }
        // Entries for the app itself are removed first; a malformed entry or one without a
        // "package" string makes getJSONObject or getString throw.
        JSONArray hideRules = SelfProtection.rules(new JSONArray(preferences.getString("hide_rules", "[]")));
        for (int index = 0; index < hideRules.length(); index++) {
            String hiddenPackage = hideRules.getJSONObject(index).getString("package");
            if (SelfProtection.blocked(hiddenPackage)) continue;
            if (hiddenPackage == null || !hiddenPackage.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+")) throw new JSONException("应用包名无效");
            packages.add(hiddenPackage);
        }
        // commit writes synchronously and returns false on failure, so the install and
        // notification only run once the merged scope is stored.
        if (!preferences.edit().putStringSet("rulai_scope", packages).commit()) throw new IllegalStateException("保存规则配置失败");
        ConfigBridge.install(context);
        context.getContentResolver().notifyChange(Uri.parse("content://io.github.example.adzen.rulai"), null);
    }

    public static void request(Activity activity) {
        // compareAndSet lets only one caller claim the flag; any other caller gets a toast and
        // returns.
        if (!running.compareAndSet(false, true)) { Toast.makeText(activity, "正在同步规则，请稍候", Toast.LENGTH_SHORT).show(); return; }
        Context context = activity.getApplicationContext();
        // Only the application context and a weak reference are handed to the task, so a queued
        // task does not keep the Activity alive.
        WeakReference<Activity> owner = new WeakReference<>(activity);
        // If the executor refuses the task, the flag is released so a later request can start.
        try { executor.execute(new HintOrSyncTask(context, owner, 1)); } catch (RuntimeException error) { running.set(false); Toast.makeText(activity, "暂时无法开始同步", Toast.LENGTH_SHORT).show(); }
    }

}
