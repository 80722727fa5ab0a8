/*
 * Exposes stored hide rules and native rules to the app they target, limited to packages that
 * belong to the calling UID. `query` returns a fixed ten-column cursor: an options row followed by
 * rule rows for the package named in the URI's last segment. `call` performs the editor
 * operations, gated on ownership and on two stored flags. Changes to the watched preference keys
 * notify observers of `BASE` so clients can query again. Plain `insert`, `update` and `delete` are
 * rejected.
 */
package io.github.k7767c.adzen;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import io.github.k7767c.adzen.engine.NativeRule;
import io.github.k7767c.adzen.engine.Rule;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RulaiProvider extends ContentProvider {
    static final Uri BASE = Uri.parse("content://io.github.example.adzen.rulai");
    private SharedPreferences preferences;
    /**
     * Only keys that affect query results trigger a notification; a null key is ignored.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changed = (preferences, key) -> {
        if (key != null && (key.equals("hide_rules") || key.equals("rules") || key.equals("running")
                || key.equals("disabled") || key.equals("whitelist") || key.startsWith("rulai")))
            getContext().getContentResolver().notifyChange(BASE, null);
    };

    @Override
    public boolean onCreate() {
        // Native modes are migrated before the listener is registered, so the migration's writes
        // send no notifications.
        LocalData data = new LocalData(getContext());
        data.migrateNativeModes();
        preferences = data.preferences();
        // The preferences instance is kept so that `shutdown` unregisters the same listener on the
        // same object.
        preferences.registerOnSharedPreferenceChangeListener(changed);
        return true;
    }

    @Override
    public void shutdown() {
        if (preferences != null) preferences.unregisterOnSharedPreferenceChangeListener(changed);
        super.shutdown();
    }

    private boolean owns(String packageName) {
        // `SelfProtection.blocked` is checked first and overrides ownership.
        if (SelfProtection.blocked(packageName)) return false;
        // The calling UID is the remote caller's only inside a binder call, so this works only for
        // `query` and `call` invoked over IPC. A null package name or an unknown UID gives false.
        String[] callers = getContext().getPackageManager().getPackagesForUid(Binder.getCallingUid());
        return packageName != null && callers != null && Arrays.asList(callers).contains(packageName);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Runs before the ownership check, so it sees every query.
        ActivationStatus.query(this, uri);
        MatrixCursor cursor = new MatrixCursor(new String[]{"id", "text", "viewId", "editor", "mode", "replacement", "feed", "activity", "path", "class"});
        String packageName = uri.getLastPathSegment();
        if (owns(packageName)) {
            Context context = getContext();
            LocalData data = new LocalData(context);
            if (data.flag("rulai", false)) {
                // The `@options` sentinel row carries the editor flag in the `editor` column and
                // the feed flag (default on) in the `feed` column. Rule rows put 0 in both.
                cursor.addRow(new Object[]{"@options", "", "", data.flag("rulai_editor", false) ? 1 : 0,
                        "", "", data.flag("rulai_feed", true) ? 1 : 0, "", "", ""});
                JSONArray hides = data.hideRules();
                for (int i = 0; i < hides.length(); i++) {
                    JSONObject item = hides.optJSONObject(i);
                    // A hide rule with no `enabled` field counts as enabled, and its mode defaults
                    // to `hide`.
                    if (item != null && item.optBoolean("enabled", true)
                            && packageName.equals(item.optString("package")))
                        cursor.addRow(new Object[]{item.optString("id"), item.optString("text"), item.optString("viewId"), 0,
                                item.optString("mode", "hide"), item.optString("replacement"), 0,
                                item.optString("activity"), item.optString("path"), item.optString("class")});
                }
                // Native rules are added only while the `running` flag is on and the package is in
                // neither the `disabled` nor the `whitelist` set. `SkipAppPolicy` must also
                // classify the package as a user app.
                if (data.flag("running", true) && !data.packages("disabled").contains(packageName)
                        && !data.packages("whitelist").contains(packageName)
                        && new SkipAppPolicy(getContext()).isUser(packageName))
                    for (Rule rule : data.rules()) {
                        NativeRule stable = rule.nativeRule();
                        if (rule.enabled() && stable != null && packageName.equals(rule.packageName()))
                            cursor.addRow(new Object[]{stable.id(), stable.text(), stable.viewId(), 0, stable.mode(), stable.replacement(), 0,
                                    stable.activityName(), stable.viewPath(), stable.className()});
                    }
            }
        }
        // Attached even when no rows were added, so non-owners still receive an empty cursor.
        EditorCommand.attach(this, cursor);
        return cursor;
    }

    @Override
    public synchronized Bundle call(String method, String packageName, Bundle extras) {
        if (!owns(packageName)) throw new SecurityException("不能操作其他应用的规则");
        LocalData data = new LocalData(getContext());
        // Both the `rulai` flag and the `rulai_editor` flag must be on before any editor operation
        // runs.
        if (!data.flag("rulai", false) || !data.flag("rulai_editor", false)) throw new SecurityException("请先开启屏蔽和悬浮编辑工具");
        Bundle response = new Bundle();
        try {
            if ("saveBatch".equals(method)) {
                if (extras == null) throw new IllegalArgumentException("缺少控件记录");
                String json = extras.getString("rules", "");
                // The limit is 2 × 1024 × 1024 = 2,097,152 characters of JSON, checked before
                // parsing.
                if (json.length() > 2_097_152) throw new IllegalArgumentException("控件记录过大");
                data.saveNativeSelections(packageName, new JSONArray(json));
            } else if ("saveSkipRule".equals(method)) {
                if (extras == null) throw new IllegalArgumentException("缺少弹窗快照");
                Rule rule = RulaiPopupCapture.rule(packageName, extras);
                data.put(rule);
                response.putString("ruleId", rule.id());
            } else if ("list".equals(method)) {
                JSONArray safe = new JSONArray();
                JSONArray hides = data.hideRules();
                for (int i = 0; i < hides.length(); i++) {
                    JSONObject rule = hides.getJSONObject(i);
                    if (packageName.equals(rule.optString("package"))) {
                        // Thumbnails are stripped from listed rules. `list` returns early because
                        // it changes nothing and needs no notification.
                        rule.remove("thumbnail");
                        safe.put(rule);
                    }
                }
                response.putString("rules", safe.toString());
                return response;
            } else if ("delete".equals(method) || "toggle".equals(method)) {
                // The scan keeps the last rule whose id and package both match. An id that belongs
                // only to another package is reported as missing, so a caller cannot edit it.
                String id = extras == null ? "" : extras.getString("id", "");
                JSONObject owned = null;
                JSONArray hides = data.hideRules();
                for (int i = 0; i < hides.length(); i++) {
                    JSONObject item = hides.getJSONObject(i);
                    if (id.equals(item.optString("id")) && packageName.equals(item.optString("package"))) owned = item;
                }
                if (owned == null) throw new SecurityException("记录不存在或不属于当前应用");
                synchronized (LocalData.class) {
                    if (method.equals("delete")) data.removeHide(id);
                    else data.setNativeRuleEnabled(id, extras.getBoolean("enabled", false));
                }
            } else throw new IllegalArgumentException("不支持的编辑操作");
            // The notification is scoped to the caller's package URI after a successful write.
            getContext().getContentResolver().notifyChange(BASE.buildUpon().appendPath(packageName).build(), null);
            response.putBoolean("saved", true);
            return response;
        } catch (JSONException error) {
            // JSON parse failures from any operation reach the caller as
            // `IllegalArgumentException`.
            throw new IllegalArgumentException("控件记录格式无效", error);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Returns the same directory MIME type for every URI.
        return "vnd.android.cursor.dir/vnd.xiyou.independent.rule";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Direct writes are refused; all changes go through `call`.
        throw new SecurityException("Use scoped editor");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new SecurityException("Use scoped editor");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new SecurityException("Use scoped editor");
    }
}
