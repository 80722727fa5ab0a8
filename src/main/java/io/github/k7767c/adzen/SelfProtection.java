/*
 * Keeps the app's own package out of package sets, app maps and hide-rule arrays, and rejects it
 * on request; every check compares with SELF through blocked.
 */
package io.github.k7767c.adzen;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SelfProtection {
    public static final String SELF = "io.github.example.adzen";

    public static boolean blocked(String packageName) {
        // Null never matches, so blocked(null) is false.
        return SELF.equals(packageName);
    }

    public static Set<String> packages(Collection<String> values) {
        Set<String> result = new LinkedHashSet<>();
        // Null input yields an empty set; order is kept and duplicates collapse.
        if (values != null) for (String value : values) if (!blocked(value)) result.add(value);
        return result;
    }

    public static Map<String, String> apps(Map<String, String> values) {
        // Copies first so the caller's map is not changed.
        Map<String, String> result = new LinkedHashMap<>(values);
        result.remove(SELF);
        return result;
    }

    // Returns the original array when no rule targets this app.
    public static JSONArray rules(JSONArray source) {
        JSONArray result = new JSONArray(); boolean changed = false;
        for (int index = 0; index < source.length(); index++) {
            JSONObject rule = source.optJSONObject(index);
            // Non-object entries are kept unchanged; e.g. [self rule, other rule] gives [other
            // rule].
            if (rule != null && blocked(rule.optString("package"))) { changed = true; continue; }
            result.put(source.opt(index));
        }
        return changed ? result : source;
    }

    public static void requireAllowed(String packageName) {
        if (blocked(packageName)) throw new IllegalArgumentException("不能屏蔽 Adzen 自身");
    }
}
