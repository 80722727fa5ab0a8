package io.github.k7767c.adzen;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared installed-package view.  The snapshot and derived skip kinds persist,
 * while broadcasts replace individual rows.
 */
final class AppCatalog {
    /**
     * Serializes every read-modify-write of the stored snapshot. Without it, an update on the
     * receiver worker could overwrite a concurrent full refresh with an older copy.
     */
    private static final Object LOCK = new Object();

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("app_catalog_v1", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored snapshot. It rebuilds from PackageManager when nothing is stored or the
     * stored JSON cannot be parsed.
     */
    static Snapshot snapshot(Context context) {
        synchronized (LOCK) {
            Snapshot snapshot = read(context);
            return snapshot != null ? snapshot : refresh(context);
        }
    }

    /**
     * Rebuilds every row from the installed applications, records defaults, then persists. Callers
     * receive the same immutable collections that were saved.
     */
    static Snapshot refresh(Context context) {
        synchronized (LOCK) {
            List<ApplicationInfo> installed = context.getPackageManager()
                    .getInstalledApplications(PackageManager.GET_META_DATA);
            Map<String, String> names = new HashMap<>();
            Set<String> modules = new HashSet<>();
            for (ApplicationInfo application : installed) {
                names.put(application.packageName, label(context, application));
                if (LspModuleWhitelist.isModule(application)) modules.add(application.packageName);
            }
            Map<String, SkipAppPolicy.Kind> kinds = new SkipAppPolicy(context).kinds(names.keySet());
            Snapshot snapshot = new Snapshot(Map.copyOf(names), Map.copyOf(kinds), Set.copyOf(modules));
            prepare(context, snapshot);
            save(context, snapshot);
            return snapshot;
        }
    }

    /**
     * Applies one package broadcast to the stored snapshot. With no stored snapshot nothing is
     * written, and the next snapshot() call does a full refresh instead.
     */
    static void update(Context context, String packageName, boolean removed) {
        synchronized (LOCK) {
            Snapshot old = read(context);
            if (old == null) return;
            Map<String, String> names = new HashMap<>(old.names());
            Map<String, SkipAppPolicy.Kind> kinds = new HashMap<>(old.kinds());
            Set<String> modules = new HashSet<>(old.modules());
            if (removed) {
                names.remove(packageName);
                kinds.remove(packageName);
                modules.remove(packageName);
            } else {
                try {
                    ApplicationInfo application = context.getPackageManager()
                            .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                    names.put(packageName, label(context, application));
                    kinds.put(packageName, new SkipAppPolicy(context).kind(packageName));
                    // A changed package that is no longer a module loses its module flag here.
                    if (LspModuleWhitelist.isModule(application)) modules.add(packageName);
                    else modules.remove(packageName);
                } catch (PackageManager.NameNotFoundException ignored) {
                    // The package disappeared before the broadcast was handled, so the stored
                    // snapshot is left untouched rather than half-updated.
                    return;
                }
            }
            Snapshot snapshot = new Snapshot(Map.copyOf(names), Map.copyOf(kinds), Set.copyOf(modules));
            prepare(context, snapshot);
            save(context, snapshot);
        }
    }

    /**
     * Records the default module whitelist and the defaults for ordinary
     * user applications in LocalData.
     */
    private static void prepare(Context context, Snapshot snapshot) {
        LocalData data = new LocalData(context);
        data.addDefaultModuleWhitelist(snapshot.modules());
        List<String> packages = new ArrayList<>();
        for (String packageName : snapshot.names().keySet()) {
            if (snapshot.kinds().get(packageName) == SkipAppPolicy.Kind.USER) packages.add(packageName);
        }
        data.ensureAppDefaults(packages);
    }

    /**
     * A missing field, malformed JSON or a kind name that SkipAppPolicy.Kind does not know yields
     * null. That makes snapshot() rebuild instead of failing.
     */
    private static Snapshot read(Context context) {
        String value = preferences(context).getString("entries", null);
        if (value == null) return null;
        try {
            JSONObject json = new JSONObject(value);
            Map<String, String> names = new HashMap<>();
            Map<String, SkipAppPolicy.Kind> kinds = new HashMap<>();
            Set<String> modules = new HashSet<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String packageName = keys.next();
                JSONObject entry = json.getJSONObject(packageName);
                names.put(packageName, entry.getString("name"));
                kinds.put(packageName, SkipAppPolicy.Kind.valueOf(entry.getString("kind")));
                // optBoolean treats an absent "module" key as false.
                if (entry.optBoolean("module")) modules.add(packageName);
            }
            return new Snapshot(Map.copyOf(names), Map.copyOf(kinds), Set.copyOf(modules));
        } catch (JSONException | IllegalArgumentException invalid) {
            return null;
        }
    }

    private static void save(Context context, Snapshot snapshot) {
        try {
            JSONObject json = new JSONObject();
            // Sorting the package names through the TreeSet writes the JSON in a stable order.
            for (String packageName : new TreeSet<>(snapshot.names().keySet())) {
                json.put(packageName, new JSONObject()
                        .put("name", snapshot.names().get(packageName))
                        .put("kind", snapshot.kinds().get(packageName).name())
                        .put("module", snapshot.modules().contains(packageName)));
            }
            // apply() writes to disk asynchronously, but later reads in this process see the new
            // value at once.
            preferences(context).edit().putString("entries", json.toString()).apply();
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Falls back to the package name when the label cannot be loaded, so every row has a non-empty
     * name.
     */
    private static String label(Context context, ApplicationInfo application) {
        try {
            return application.loadLabel(context.getPackageManager()).toString();
        } catch (RuntimeException invalid) {
            return application.packageName;
        }
    }

    /**
     * Counts ordinary user applications that are neither whitelisted nor
     * disabled.
     */
    static int enabledCount(Context context, LocalData data) {
        // On first use this may trigger a full refresh that scans all installed applications.
        Snapshot snapshot = snapshot(context);
        Set<String> whitelist = data.packages("whitelist");
        Set<String> disabled = data.packages("disabled");
        int result = 0;
        for (String packageName : snapshot.names().keySet()) {
            if (snapshot.kinds().get(packageName) == SkipAppPolicy.Kind.USER
                    && !whitelist.contains(packageName)
                    && !disabled.contains(packageName)) {
                ++result;
            }
        }
        return result;
    }

    /**
     * names holds every package, kinds should hold the same keys, and modules is a subset of them.
     */
    record Snapshot(Map<String, String> names,
                    Map<String, SkipAppPolicy.Kind> kinds,
                    Set<String> modules) {
    }
}
