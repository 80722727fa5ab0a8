/*
 * Extends another object's backup and restore, reached by reflection, with view settings kept in
 * the "independent_v1" preferences. backup calls rawBackup and appends a versioned viewSettings
 * object holding the enabled flag, the feed flag and a sorted scope. restore first sanitizes
 * hideRules through SelfProtection and parses Settings. It then calls rawRestore, writes the
 * preferences and notifies observers. Both methods hold the instance's monitor, so they cannot
 * overlap each other, and they rethrow any failure unwrapped.
 */
package io.github.k7767c.adzen;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ViewBackup {
  /**
   * Defaults: disabled, feed on, empty package set; parseSettings overwrites these from backup
   * data.
   */
  public static final class Settings {
    public boolean enabled;
    public boolean feed = true;
    public final HashSet<String> packages = new HashSet<>();
  }

  public static String backup(Object instance) {
    try {
      synchronized (instance) {
        Object raw;
        try {
          raw = OverlayTweaks.invokeMethod(instance, "rawBackup",
              new Class<?>[0], new Object[0]);
        } catch (InvocationTargetException error) {
          // Unwraps the reflective wrapper so callers see the exception rawBackup itself threw; a
          // cause that is neither Exception nor Error rethrows the wrapper.
          Throwable cause = error.getCause();
          if (cause instanceof Exception) throw (Exception) cause;
          if (cause instanceof Error) throw (Error) cause;
          throw error;
        }
        JSONObject root = new JSONObject((String) raw);
        Context context = (Context) OverlayTweaks.getFieldValue(instance, "appContext");
        SharedPreferences preferences =
            context.getSharedPreferences("independent_v1", Context.MODE_PRIVATE);
        JSONObject view =
            new JSONObject()
            .put("version", 1)
            .put("enabled", preferences.getBoolean("rulai", false))
            .put("feed", preferences.getBoolean("rulai_feed", true));
        // The stored scope goes through SelfProtection.packages before export, and the TreeSet
        // sorts it so the output order is stable.
        Set<String> selected = SelfProtection.packages(
            preferences.getStringSet("rulai_scope", Collections.emptySet()));
        Set<String> sorted = new TreeSet<>(selected);
        view.put("scope", new JSONArray(sorted));
        // Overwrites any viewSettings key already present in the raw backup.
        return root.put("viewSettings", view).toString();
      }
    } catch (Throwable error) {
      // Rethrows checked exceptions as they are, even though the method declares none.
      throw sneakyThrow(error);
    }
  }

  public static void restore(Object instance, String backup) {
    try {
      synchronized (instance) {
        JSONObject root = new JSONObject(backup);
        // A missing hideRules array throws JSONException. The sanitized array replaces the
        // original, so both parseSettings and rawRestore see only sanitized rules.
        JSONArray sanitizedRules = SelfProtection.rules(root.getJSONArray("hideRules"));
        root.put("hideRules", sanitizedRules);
        // Parsing happens before rawRestore, so invalid view data aborts the restore before any
        // state changes.
        ViewBackup.Settings view = parseSettings(root);
        try {
          OverlayTweaks.invokeMethod(instance, "rawRestore",
              new Class<?>[] {String.class}, new Object[] {root.toString()});
        } catch (InvocationTargetException error) {
          Throwable cause = error.getCause();
          if (cause instanceof Exception) throw (Exception) cause;
          if (cause instanceof Error) throw (Error) cause;
          throw error;
        }
        Context context =
            ((Context) OverlayTweaks.getFieldValue(instance, "appContext")).getApplicationContext();
        SharedPreferences preferences =
            context.getSharedPreferences("independent_v1", Context.MODE_PRIVATE);
        // apply writes asynchronously. Whatever the backup held, rulai_editor is always set false
        // and rulai_rule_switches_v2 always set true.
        preferences
            .edit()
            .putBoolean("rulai", view.enabled)
            .putBoolean("rulai_feed", view.feed)
            .putBoolean("rulai_editor", false)
            .putBoolean("rulai_rule_switches_v2", true)
            .putStringSet("rulai_scope", view.packages)
            .apply();
        // Runs after the preference edit; notifyChange then tells observers of that URI to reload.
        ConfigBridge.install(context);
        context
            .getContentResolver()
            .notifyChange(Uri.parse("content://io.github.example.adzen.rulai"), null);
      }
    } catch (Throwable error) {
      throw sneakyThrow(error);
    }
  }

  /**
   * Builds Settings from hideRules alone, then lets an optional viewSettings object override it.
   * For example, rules {package:"com.a.b", enabled:false} and {package:"com.c.d"} give packages
   * {com.a.b, com.c.d} and enabled true, because a missing enabled key counts as true. If
   * viewSettings is present, its scope replaces the package set entirely, its enabled flag falls
   * back to the rule-derived value, and feed defaults to true.
   */
  public static ViewBackup.Settings parseSettings(JSONObject root) throws JSONException {
    ViewBackup.Settings result = new ViewBackup.Settings();
    JSONArray rules = root.getJSONArray("hideRules");
    if (rules.length() > 1000) throw new JSONException("Too many View rules");
    for (int i = 0; i < rules.length(); i++) {
      JSONObject rule = rules.getJSONObject(i);
      Object value = rule.get("package");
      // Needs a letter first and at least two segments: "com.example" passes, while "example" and
      // "1a.b" fail. One bad entry fails the whole restore.
      if (!(value instanceof String)
          || !((String) value).matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+"))
        throw new JSONException("Invalid View application");
      // Blocked packages are dropped silently, and their enabled flag is ignored.
      if (!SelfProtection.blocked((String) value)) {
        result.packages.add((String) value);
        result.enabled |= readBoolean(rule, "enabled", true);
      }
    }
    if (root.has("viewSettings")) {
      JSONObject view = root.getJSONObject("viewSettings");
      // Version must be exactly 1; a missing version also throws.
      if (view.getInt("version") != 1) throw new JSONException("Unsupported View settings version");
      result.enabled = readBoolean(view, "enabled", result.enabled);
      result.feed = readBoolean(view, "feed", true);
      JSONArray applications = view.getJSONArray("scope");
      if (applications.length() > 2000) throw new JSONException("Too many View applications");
      result.packages.clear();
      for (int i = 0; i < applications.length(); i++) {
        Object value = applications.get(i);
        if (!(value instanceof String)
            || !((String) value).matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+"))
          throw new JSONException("Invalid View application");
        if (!SelfProtection.blocked((String) value)) result.packages.add((String) value);
      }
    }
    return result;
  }

  public static boolean readBoolean(JSONObject object, String name, boolean fallback)
      throws JSONException {
    if (!object.has(name)) return fallback;
    Object value = object.get(name);
    // No coercion: a string "true", the number 1 or JSON null all throw rather than fall back.
    if (!(value instanceof Boolean)) throw new JSONException("Invalid View setting: " + name);
    return (Boolean) value;
  }

  // Rethrows any throwable, checked or not, without wrapping it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Callers write throw sneakyThrow(e) so the compiler sees the path end; the cast is erased, so
    // the original object is thrown unchanged.
    throw (T) thrown;
  }
}
