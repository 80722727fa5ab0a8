/*
 * Connects app processes to a content provider that serves blocking rules, and keeps per-package
 * URI grants in step with a saved scope set. install binds a preference listener to the
 * "independent_v1" preferences and calls syncGrants. syncGrants grants or revokes provider access
 * for each package in "rulai_scope" and records the result in "rulai_config_grants". Inside
 * another app's activity, ensure reads the rules once per activity; when that fails, it launches
 * ConfigGrantActivity to request a grant. query and call reach the same provider, and query falls
 * back to RuleCursorCache when the provider cannot be reached. All state is kept in static fields
 * shared across the process.
 */
package io.github.k7767c.adzen;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import io.github.k7767c.adzen.hardened.PreferenceChangeListener;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;

public final class ConfigBridge {
    /**
     * Messages already written; log prints each distinct text once per process, so repeated
     * failures do not flood the log.
     */
    public static final Set loggedMessages = Collections.synchronizedSet(new HashSet<>());
    public static SharedPreferences prefs;
    public static PreferenceChangeListener listener;
    /**
     * Activities whose rules were already loaded; weak keys let finished activities drop out
     * without explicit removal.
     */
    public static final Set ensuredActivities = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Activities for which the grant screen was already launched, so each activity instance is
     * prompted at most once.
     */
    public static final Set grantPrompted = Collections.newSetFromMap(new WeakHashMap<>());

    public static void log(String message) {
        // add returns false for a message seen before, which skips both outputs.
        if (loggedMessages.add(message)) {
            Log.i("RulaiConfig", message);
            try {
                // XposedBridge.log is looked up by reflection, so logging still works where that
                // class is absent; any failure here is ignored, after the Log.i line has already
                // run.
                Class.forName("de.robv.android.xposed.XposedBridge").getMethod("log", String.class)
                        .invoke(null, "RulaiConfig " + message);
            } catch (Throwable ignored) {
            }
        }
    }

    public static synchronized void syncGrants(Context context, SharedPreferences preferences) {
        // Works on copies, because the sets returned by getStringSet must not be modified in
        // place.
        Set<String> scope = new HashSet(preferences.getStringSet("rulai_scope", Collections.emptySet()));
        // The package named here is always dropped from scope, and that removal alone is enough to
        // force the write-back below.
        boolean changed = scope.remove("io.github.example.adzen");

        Set<String> grants = new HashSet(preferences.getStringSet("rulai_config_grants", Collections.emptySet()));
        // Iterates a copy because successful revokes remove entries from grants during the loop; a
        // failed revoke keeps the entry, so the next sync retries it.
        for (String packageName : new HashSet<>(grants)) {
            if (!scope.contains(packageName)) {
                try {
                    context.revokeUriPermission(
                            packageName,
                            contentUri(packageName),
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    grants.remove(packageName);
                    log("URI grant removed: " + packageName);
                } catch (Exception e) {
                    log("URI revoke failed: " + packageName + " " + e);
                }
            }
        }

        // getApplicationInfo throws for a package that is not installed, which lands in the catch
        // and leaves that package out of grants; installed packages are granted again on every
        // sync.
        for (String target : scope) {
            try {
                context.getPackageManager().getApplicationInfo(target, 0);
                context.grantUriPermission(
                        target,
                        contentUri(target),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                grants.add(target);
                log("URI grant succeeded: " + target);
            } catch (Exception e) {
                log("URI grant failed: " + target + " " + e);
            }
        }
        // Writes only when scope lost an entry or the grant set differs from the stored one, so a
        // sync that changes nothing causes no preference change.
        if (changed || !grants.equals(preferences.getStringSet("rulai_config_grants", Collections.emptySet()))) {
            preferences.edit()
                    .putStringSet("rulai_scope", scope)
                    .putStringSet("rulai_config_grants", grants)
                    .apply();
        }
    }

    public static Uri contentUri(String target) {
        return Uri.parse("content://io.github.example.adzen.rulai")
                .buildUpon()
                .appendPath(target)
                .build();
    }

    /**
     * Each call opens and closes its own provider client. A missing provider, a null result or any
     * exception from the provider all end as an IllegalStateException after a log line, so callers
     * never receive null.
     */
    public static Bundle call(ContentResolver resolver, Uri uri, String method, String arg, Bundle extras) {
        try (ContentProviderClient provider = resolver.acquireContentProviderClient(uri)) {
            if (provider == null) throw new IllegalStateException("无法连接屏蔽配置服务");
            Bundle result = provider.call(method, arg, extras);
            if (result == null) throw new IllegalStateException("屏蔽配置服务未返回结果");
            return result;
        } catch (Exception e) {
            log("provider client call failed: " + method + " " + e);
            throw new IllegalStateException("屏蔽规则操作失败: " + e, e);
        }
    }

    public static boolean ensure(Activity activity) {
        // Blocked packages never load rules or trigger the grant prompt.
        if (SelfProtection.blocked(activity.getPackageName())) return false;
        if (ensuredActivities.contains(activity)) return true;
        // The cursor is null when no client was acquired. Both resources close when this block
        // exits, so the three calls below can use the cursor only while it is open.
        try (ContentProviderClient provider = activity.getContentResolver()
                .acquireContentProviderClient(contentUri(activity.getPackageName()));
             Cursor cursor = provider == null
                     ? null
                     : provider.query(contentUri(activity.getPackageName()), null, null, null, null)) {
            if (cursor != null) {
                ViewStrategies.configure(cursor);
                RuleCursorCache.save(contentUri(activity.getPackageName()), cursor);
                OverlayTweaks.prime(activity, cursor);
                // Recorded only after all three calls succeed, so an exception in any of them lets
                // a later call retry.
                ensuredActivities.add(activity);
                return true;
            }
        } catch (Exception e) {
            DrawProbe.error("initial-config", e);
        }
        // Reached when the query failed or returned nothing. add returns false for an activity
        // already prompted, so the grant screen opens at most once per activity even though ensure
        // keeps returning false.
        if (grantPrompted.add(activity)) {
            try {
                // prepareResult is invoked reflectively before the launch; if it or the launch
                // throws, the activity stays in grantPrompted and is not prompted again.
                LegacyEntry.class.getMethod("prepareResult", Activity.class).invoke(null, activity);
                activity.startActivityForResult(new Intent().setClassName(
                        "io.github.example.adzen", "io.github.k7767c.adzen.ConfigGrantActivity"), 0x7276);
            } catch (Exception e) {
                log("Automatic configuration grant launch failed: " + e);
            }
        }
        return false;
    }

    public static void grant(Activity activity) {
        install(activity);
    }

    /**
     * Synchronized together with syncGrants, so two callers cannot swap the listener or rewrite
     * the grant sets at the same time.
     */
    public static synchronized void install(Context context) {
        // The application context keeps the listener and preferences from holding on to an
        // activity.
        Context app = context.getApplicationContext();
        SharedPreferences preferences = app.getSharedPreferences(
                "independent_v1", Context.MODE_PRIVATE);
        // getSharedPreferences returns the same object for the same name within a process. The
        // listener is therefore replaced only the first time or when that object changes, and the
        // old one is unregistered first to avoid duplicate callbacks.
        if (prefs != preferences) {
            if (prefs != null && listener != null) {
                prefs.unregisterOnSharedPreferenceChangeListener(listener);
            }
            prefs = preferences;
            listener = new PreferenceChangeListener(app);
            preferences.registerOnSharedPreferenceChangeListener(listener);
        }
        // Runs on every call, even when the listener was already set, so grants follow the current
        // scope.
        syncGrants(app, preferences);
        RulaiEditReceiver.updateNotification(app);
        OtpSupport.reconnect(app);
    }

    /**
     * Keeps the provider client open for as long as the returned cursor lives, and closes both
     * together.
     */
    public static final class HeldCursor extends CursorWrapper {
        public final ContentProviderClient client;
        public boolean closed;

        public HeldCursor(Cursor cursor, ContentProviderClient client) {
            super(cursor);
            this.client = client;
        }

        @Override public void close() {
            // Makes close safe to call twice; a second call does not close the client again.
            if (closed) return;
            closed = true;
            try {
                super.close();
            } finally {
                client.close();
            }
        }
    }

    /**
     * On success the client passes to HeldCursor and is nulled; on every other path the finally
     * block closes it, and the cursor it returned when that was not handed on.
     */
    public static Cursor query(ContentResolver resolver, Uri uri, String[] projection,
            String selection, String[] arguments, String sortOrder) {
        ContentProviderClient client = null;
        Cursor cursor = null;
        try {
            client = resolver.acquireContentProviderClient(uri);
            if (client == null) {
                log("provider acquisition returned null: " + uri);
                // With no provider, the cache fallback decides the result and is given null as the
                // error.
                return RuleCursorCache.fallback(uri, null);
            }
            cursor = client.query(uri, projection, selection, arguments, sortOrder);
            if (cursor == null) {
                log("provider client query returned null: " + uri);
                // The client is closed and cleared here, so the finally block has nothing left to
                // release.
                client.close();
                client = null;
                return RuleCursorCache.fallback(uri, null);
            }
            // The fresh cursor is cached and recorded before it is wrapped, so a later fallback
            // can serve these rows.
            RuleCursorCache.save(uri, cursor);
            EditorCommand.recordCommand(uri, cursor);
            log("provider client query succeeded: " + uri + " rows=" + cursor.getCount());
            Cursor result = new HeldCursor(cursor, client);
            // Ownership moves to HeldCursor; clearing the local variable stops the finally block
            // from closing the client or the cursor.
            client = null;
            return result;
        } catch (Exception e) {
            log("provider client query failed: " + uri + " " + e);
            Cursor cached = RuleCursorCache.fallback(uri, e);
            // The failure reaches the caller only when the cache has no earlier result to return.
            if (cached == null) throw new IllegalStateException("屏蔽配置读取失败: " + e, e);
            log("using last successful rules while provider is unavailable: " + uri);
            return cached;
        } finally {
            if (client != null && cursor != null) cursor.close();
            if (client != null) client.close();
        }
    }

    public static void selected(Object picker, Collection<?> selected) {
        try {
            // Nothing happens for an empty selection or when the picker's connection supplier
            // returns a value; the scope update runs only when it returns null.
            if (selected == null || selected.isEmpty()
                    || ((Supplier) OverlayTweaks.getFieldValue(picker, "connection")).get() != null) return;
            Object data = OverlayTweaks.getFieldValue(picker, "data");
            Context context = (Context) OverlayTweaks.getFieldValue(data, "appContext");
            // install runs first, so the listener is registered before the scope write below.
            install(context);
            SharedPreferences preferences = context.getSharedPreferences(
                    "independent_v1", Context.MODE_PRIVATE);
            Set<String> scope = new HashSet<>(preferences.getStringSet(
                    "rulai_scope", Collections.emptySet()));
            // Scope only grows here: non-string values, blocked packages and packages that are not
            // installed are skipped, and nothing is removed.
            for (Object value : selected) {
                if (!(value instanceof String)) continue;
                String packageName = (String) value;
                if (SelfProtection.blocked(packageName)) continue;
                try {
                    context.getPackageManager().getApplicationInfo(packageName, 0);
                    scope.add(packageName);
                } catch (Exception ignored) {
                }
            }
            preferences.edit().putStringSet("rulai_scope", scope).apply();
        } catch (Exception e) {
            // Failures from the reflective field reads or the casts end here with only a log line.
            log("Scope config sync failed: " + e);
        }
    }

}
