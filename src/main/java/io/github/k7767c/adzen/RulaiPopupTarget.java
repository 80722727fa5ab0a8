/*
 * Finds the outermost bottom-sheet, popup or dialog container around a selected view, records it
 * with up to eight sibling scrims as compact JSON, and later maps that JSON back to live views.
 * `embedded` climbs from the selection to choose the container. `encode` stores its
 * `NativeViewBlocker.path` and class name plus those of its scrim siblings. `resolve` matches the
 * saved data against a caller-supplied candidate list and accepts the container only if the
 * selected view still descends from it. `systemChrome` and `modal` are the shared filters used at
 * every step.
 */
package io.github.k7767c.adzen;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RulaiPopupTarget {
    private RulaiPopupTarget() {
    }

    /**
     * Exact resource-name matches for framework decor views; these are never returned as a
     * container or scrim, and `embedded` stops climbing when it reaches one.
     */
    static boolean systemChrome(View view) {
        String id = NativeViewBlocker.resourceName(view);
        return id.equals("android:id/navigationBarBackground") || id.equals("android:id/statusBarBackground")
                || id.equals("android:id/content") || id.equals("android:id/action_bar_container");
    }

    /**
     * Checks the lowercased resource name and class name for container keywords first. Otherwise
     * it reflectively asks the layout params for `getBehavior()` and accepts a behavior whose
     * class name contains `bottomsheet`. Null params or any reflection failure raise an exception
     * that is caught and yields false.
     */
    private static boolean modal(View view) {
        String text = (NativeViewBlocker.resourceName(view) + " " + view.getClass().getName()).toLowerCase(Locale.ROOT);
        if (text.contains("bottom_sheet") || text.contains("bottomsheet") || text.contains("popup_container")
                || text.contains("dialog_container") || text.contains("modal_container")) return true;
        try {
            Object params = view.getLayoutParams();
            Method method = params.getClass().getMethod("getBehavior");
            Object behavior = method.invoke(params);
            return behavior != null && behavior.getClass().getName().toLowerCase(Locale.ROOT).contains("bottomsheet");
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Returns null when the selection is null, belongs to another window or is chrome itself.
     * Because `modal` is overwritten on every match while climbing, the outermost match wins.
     * Example: a TextView inside `bottom_sheet` inside `dialog_container` returns
     * `dialog_container`.
     */
    static View embedded(View selected, View root) {
        View modal = null;
        if (selected == null || selected.getRootView() != root || systemChrome(selected)) return null;
        View current = selected;
        while (current != root && !systemChrome(current)) {
            if (current instanceof ViewGroup && modal(current)) modal = current;
            ViewParent parent = current.getParent();
            // A parent that is not a View means the view is detached or the top of the hierarchy
            // was reached, so the result so far is returned.
            if (!(parent instanceof View)) return modal;
            current = (View) parent;
        }
        return modal;
    }

    /**
     * Returns an empty string for null, which `resolve` treats as "nothing saved". Scrims are
     * siblings named `touch_outside` or `scrim`, taken in child order until eight are stored.
     */
    static String encode(View modal) {
        if (modal == null) return "";
        try {
            JSONArray scrims = new JSONArray();
            ViewParent parent = modal.getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) parent;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    String text = (NativeViewBlocker.resourceName(child) + " " + child.getClass().getName())
                            .toLowerCase(Locale.ROOT);
                    if (scrims.length() < 8 && child != modal && (text.contains("touch_outside") || text.contains("scrim"))
                            && !systemChrome(child))
                        scrims.put(new JSONObject().put("path", NativeViewBlocker.path(child))
                                .put("class", child.getClass().getName()));
                }
            }
            String encoded = new JSONObject().put("path", NativeViewBlocker.path(modal))
                    .put("class", modal.getClass().getName()).put("scrims", scrims).toString();
            // Caps the stored record at 1000 characters; a deep path makes the encoded JSON too
            // long and the caller receives this exception.
            if (encoded.length() > 1000) throw new IllegalArgumentException("弹层结构过深，请选择更小的容器");
            return encoded;
        } catch (JSONException error) {
            throw new IllegalArgumentException("无法记录弹层结构", error);
        }
    }

    /**
     * `selected` must be non-null. The first view in `current` whose class and path both match the
     * saved record becomes the container. The result lists the container first, then matching
     * scrims; any mismatch or malformed JSON gives an empty list.
     */
    static List<View> resolve(String encoded, View selected, View root, List<View> current) {
        if (encoded.isEmpty() || root == null || selected.getRootView() != root) return Collections.emptyList();
        try {
            JSONObject saved = new JSONObject(encoded);
            View modal = null;
            for (View view : current) {
                if (view != root && !systemChrome(view) && view.getRootView() == root && view instanceof ViewGroup
                        && modal(view) && saved.getString("class").equals(view.getClass().getName())
                        && saved.getString("path").equals(NativeViewBlocker.path(view))) {
                    modal = view;
                    break;
                }
            }
            if (modal == null) return Collections.emptyList();
            View ancestor = selected;
            // Climbs from the selection until it meets the container or runs out of View parents;
            // only the first case lets the rule apply.
            while (ancestor != modal) {
                ViewParent parent = ancestor.getParent();
                if (!(parent instanceof View)) break;
                ancestor = (View) parent;
            }
            if (ancestor != modal) return Collections.emptyList();
            List<View> result = new ArrayList<>();
            result.add(modal);
            JSONArray scrims = saved.optJSONArray("scrims");
            // More than eight saved scrims exceeds what `encode` writes, so only the container is
            // returned.
            if (scrims == null || scrims.length() > 8) return result;
            for (int i = 0; i < scrims.length(); i++) {
                JSONObject item = scrims.getJSONObject(i);
                for (View view : current) {
                    String text = (NativeViewBlocker.resourceName(view) + " " + view.getClass().getName())
                            .toLowerCase(Locale.ROOT);
                    // A scrim must share the container's current parent, match a saved class and
                    // path, and still carry a scrim name.
                    if (view != root && !systemChrome(view) && view.getParent() == modal.getParent()
                            && item.getString("class").equals(view.getClass().getName())
                            && item.getString("path").equals(NativeViewBlocker.path(view))
                            && (text.contains("scrim") || text.contains("touch_outside"))) result.add(view);
                }
            }
            return result;
        } catch (JSONException error) {
            return Collections.emptyList();
        }
    }
}
