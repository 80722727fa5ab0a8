/*
 * Hides, shows and retexts native views each time a list of views is scanned against NativeRule
 * entries, and undoes those changes once a view stops matching. apply collects the wanted
 * visibility, text and popup-window state per view in per-scan maps, then reconciles them with the
 * weak maps it keeps from earlier scans. Each view keeps its first-seen value while the value this
 * class applied is still in place. Visibility goes through NativeDrawGate, popup windows through
 * OverlayTweaks, and restore undoes everything this instance still holds.
 */
package io.github.k7767c.adzen;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inspector.WindowInspector;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import io.github.k7767c.adzen.engine.NativeRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

final class NativeViewBlocker {
    /**
     * Tag value that marks this tool's own root window; windows carrying it are never hidden as
     * popups and are left out of window numbering.
     */
    static final String TOOL_WINDOW = "io.github.example.adzen.rulai.tool-window";
    /**
     * Views whose visibility this instance set, with the value they had before and the value
     * applied; weak keys let detached views be collected.
     */
    private final Map<View, VisibilityChange> hidden = new WeakHashMap<>();
    /**
     * Text views this instance rewrote, keyed weakly, with the app's own text and the replacement
     * applied.
     */
    private final Map<TextView, TextChange> changed = new WeakHashMap<>();
    /**
     * Popup root views currently made non-focusable, non-touchable and undimmed, with a copy of
     * their window params taken before the first change.
     */
    private final Map<View, WindowManager.LayoutParams> popupWindows = new WeakHashMap<>();
    /**
     * Window prefix each hidden popup had when first hidden, reused for its path while it stays
     * hidden.
     */
    private final Map<View, String> popupPaths = new WeakHashMap<>();

    /**
     * True while the view is a popup root this instance has altered and not yet restored.
     */
    boolean popupHidden(View view) {
        return popupWindows.containsKey(view);
    }

    void apply(List<View> views, List<NativeRule> rules, Predicate<View> filter) {
        apply(views, rules, filter, "");
    }

    void apply(List<View> views, List<NativeRule> rules, Predicate<View> filter,
            String activityName) {
        apply(views, rules, filter, activityName, null);
    }

    /**
     * Matches every accepted view against all rules in one pass, then applies the result. A later
     * matching rule overwrites an earlier one's visibility or text for the same view.
     * popupPathCache is seeded from popupPaths so a hidden popup window keeps the prefix it had
     * before hiding. changed is first cut to entries whose text still equals the replacement; if
     * the app has since set new text, the entry is dropped and that text is read as the label.
     * StableViewRules.end runs at the end, after all matching.
     */
    void apply(List<View> views, List<NativeRule> rules, Predicate<View> filter,
            String activityName, View decor) {
        // Must span label reads and popup rule matching below.
        StableViewRules.begin(views, decor);
        Set<View> activePopups = Collections.newSetFromMap(new IdentityHashMap<>());
        Map<View, Integer> visibility = new IdentityHashMap<>();
        Map<View, String> popupPathCache = new IdentityHashMap<>(popupPaths);
        Map<TextView, String> text = new IdentityHashMap<>();
        changed.entrySet().removeIf(
                e -> !e.getKey().getText().toString().equals(e.getValue().replacement()));
        for (View view : views) {
            if (!canTransform(view) || !filter.test(view)) continue;
            String label = label(view);
            String id = resourceName(view);
            String windowPath = path(view, popupPathCache);
            // Text rules must match the app-rendered label, not a replacement
            // produced by an earlier text rule in the same scan. Otherwise a
            // chain (A->B, B->C) would rewrite A on one frame and C on the next.
            boolean textView = view instanceof TextView;
            if (textView && changed.containsKey(view)) {
                label = changed.get(view).original().toString();
            }
            for (NativeRule rule : rules) {
                if (!StableViewRules.matches(rule, label, id, activityName,
                        windowPath, view.getClass().getName())) continue;
                // Popup rules act only when a decor view is given, because getRootView never
                // returns null. Outside the decor's window the whole root window is hidden; inside it
                // the rule's replacement selects targets.
                if (rule.mode().equals("popup")) {
                        // The root view stands for the whole window the matched view sits in.
                        View popup = view.getRootView();
                        if (decor != null && popup != decor) {
                            // Skips this tool's own window even when a rule matches inside it.
                            if (TOOL_WINDOW.equals(popup.getTag())) continue;
                            if (popup.getLayoutParams() instanceof WindowManager.LayoutParams) {
                                activePopups.add(popup);
                                visibility.put(popup, View.GONE);
                            }
                        } else if (popup == decor) {
                            // Inside the activity window, RulaiPopupTarget picks the views to hide
                            // from the rule's replacement value.
                            for (View target : RulaiPopupTarget.resolve(
                                    rule.replacement(), view, decor, views)) {
                                visibility.put(target, View.GONE);
                            }
                        }
                } else if (rule.mode().equals("hide")) {
                    visibility.put(view, View.GONE);
                } else if (rule.mode().equals("show")) {
                    visibility.put(view, View.VISIBLE);
                } else if (textView) {
                    text.put((TextView) view, rule.replacement());
                }
            }
        }
        // Popups hidden on an earlier scan but not matched now get their flags back. Iterating a
        // copy is needed because restorePopup removes entries from popupWindows.
        for (View popup : new ArrayList<>(popupWindows.keySet())) {
            if (!activePopups.contains(popup)) restorePopup(popup);
        }
        for (View popup : activePopups) {
            WindowManager.LayoutParams current = (WindowManager.LayoutParams) popup.getLayoutParams();
            // Original params are saved only on the first hide, so repeated scans never overwrite
            // them with the already-altered flags.
            if (!popupWindows.containsKey(popup)) {
                WindowManager.LayoutParams saved = new WindowManager.LayoutParams();
                saved.copyFrom(current);
                popupWindows.put(popup, saved);
                popupPaths.put(popup, windowPrefix(popup));
            }
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(current);
            // Clears dimming and adds the two flags that keep the window from taking focus or
            // touches, while all other flags stay as they are.
            params.flags = (params.flags & ~WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            params.dimAmount = 0;
            updatePopup(popup, params);
        }
        // Hands the full wanted visibility map to NativeDrawGate before any view is changed or
        // restored.
        NativeDrawGate.capture(this, visibility);
        Iterator<Map.Entry<View, VisibilityChange>> hiddenIterator = hidden.entrySet().iterator();
        while (hiddenIterator.hasNext()) {
            Map.Entry<View, VisibilityChange> old = hiddenIterator.next();
            if (!visibility.containsKey(old.getKey())) {
                restoreVisibility(old.getKey(), old.getValue()); hiddenIterator.remove();
            }
        }
        for (View view : visibility.keySet()) {
            VisibilityChange old = hidden.get(view);
            int target = visibility.get(view);
            // Keeps the first-seen visibility while the view still shows what was applied. If the
            // app changed it since, the current value becomes the new original. Example: first
            // seen VISIBLE and set GONE, original stays VISIBLE; if the app set INVISIBLE
            // meanwhile, INVISIBLE is recorded.
            int original = old != null
                    && view.getVisibility() == old.applied() ? old.original()
                    : view.getVisibility();
            hidden.put(view, new VisibilityChange(original, target));
            // Only calls through when the value differs, so unchanged views cause no extra
            // visibility change.
            if (view.getVisibility() != target) {
                NativeDrawGate.visibility(view, target);
            }
        }
        Iterator<Map.Entry<TextView, TextChange>> textIterator = changed.entrySet().iterator();
        while (textIterator.hasNext()) {
            Map.Entry<TextView, TextChange> old = textIterator.next();
            if (!text.containsKey(old.getKey())) {
                restoreText(old.getKey(), old.getValue()); textIterator.remove();
            }
        }
        for (Map.Entry<TextView, String> target : text.entrySet()) {
            TextView view = target.getKey();
            TextChange old = changed.get(view);
            // Keeps the app's first text across scans, so a later restore puts back what the app
            // showed, not an earlier replacement.
            changed.put(view, new TextChange(
                    old == null ? view.getText() : old.original(), target.getValue()));
            // Skips setText when the view already shows the replacement, so a stable match causes
            // no text change on each scan.
            if (!view.getText().toString().equals(target.getValue())) {
                view.setText(target.getValue());
            }
        }
        StableViewRules.end();
    }

    /**
     * Drops the saved entry and its path in every case. It writes back only when the window still
     * has window params. The flags are rebuilt from the live params so changes the app made
     * meanwhile survive.
     */
    private void restorePopup(View popup) {
        WindowManager.LayoutParams saved = popupWindows.remove(popup);
        popupPaths.remove(popup);
        if (saved == null) return;
        ViewGroup.LayoutParams currentLayout = popup.getLayoutParams();
        if (!(currentLayout instanceof WindowManager.LayoutParams)) return;
        WindowManager.LayoutParams current = (WindowManager.LayoutParams) currentLayout;
        // Restore only the flags the blocker changed.
        WindowManager.LayoutParams restored = new WindowManager.LayoutParams();
        restored.copyFrom(current);
        // Takes the three touched flag bits from the saved copy and all others from the live
        // params. Example: saved has DIM_BEHIND, live has NOT_FOCUSABLE, NOT_TOUCHABLE and some
        // other flag X; result is X plus DIM_BEHIND.
        restored.flags = (current.flags & ~(
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND
                                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE))
                | (saved.flags & (WindowManager.LayoutParams.FLAG_DIM_BEHIND
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE));
        restored.dimAmount = saved.dimAmount;
        updatePopup(popup, restored);
    }

    /**
     * Undoes all popup, visibility and text changes held by this instance and clears its records,
     * starting with the draw-gate state it owns.
     */
    void restore() {
        NativeDrawGate.clear(this);
        for (View popup : new ArrayList<>(popupWindows.keySet())) restorePopup(popup);
        for (Map.Entry<View, VisibilityChange> old : hidden.entrySet()) {
            restoreVisibility(old.getKey(), old.getValue());
        }
        hidden.clear();
        for (Map.Entry<TextView, TextChange> old : changed.entrySet()) {
            restoreText(old.getKey(), old.getValue());
        }
        changed.clear();
    }

    /**
     * Restores only if the view still shows the applied value, so a visibility set by the app
     * after hiding is kept.
     */
    private static void restoreVisibility(View view, VisibilityChange change) {
        if (view.getVisibility() == change.applied()) {
            NativeDrawGate.visibility(view, change.original());
        }
    }

    /**
     * Same rule for text: put the original back only while the replacement is still displayed.
     */
    private static void restoreText(TextView view, TextChange change) {
        if (view.getText().toString().equals(change.replacement())) {
            view.setText(change.original());
        }
    }

    /**
     * Returns the full resource name of the view's id, or an empty string when it has no id or the
     * lookup throws.
     */
    static String resourceName(View view) {
        if (view.getId() == View.NO_ID) return "";
        try {
            return view.getResources().getResourceName(view.getId());
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Text views are matched by their text, other views by their content description, and an empty
     * string when neither is set.
     */
    static String label(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        return view.getContentDescription() == null
                ? "" : view.getContentDescription().toString();
    }

    static String path(View view) {
        return path(view, new IdentityHashMap<>());
    }

    /**
     * Builds a path from the window prefix plus the child index at each level, root first.
     * Example: a view at index 2 inside the root's child at index 0 gives prefix + "/0/2". The
     * prefix is cached per root for the scan.
     */
    private static String path(View view, Map<View, String> cache) {
        List<Integer> indexes = new ArrayList<>();
        while (view.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view.getParent();
            indexes.add(parent.indexOfChild(view));
            view = parent;
            // Bounds a malformed recursive parent/child loop instead of crashing.
            if (indexes.size() > 64) return "";
        }
        String prefix = cache.get(view);
        if (prefix == null) {
            prefix = windowPrefix(view);
            cache.put(view, prefix);
        }
        StringBuilder out = new StringBuilder(prefix);
        for (int index = indexes.size() - 1; index >= 0; index--) {
            out.append('/').append(indexes.get(index));
        }
        return out.toString();
    }

    private static int windowType(View view) {
        return view.getLayoutParams() instanceof WindowManager.LayoutParams
                ? ((WindowManager.LayoutParams) view.getLayoutParams()).type
                : 0;
    }

    /**
     * Numbers the view's root among shown global windows of the same window type, skipping tool
     * windows. Example: the second of three shown type-2 windows gives "w2r1n3:0". A root that is
     * not found, such as one not shown, gives r0n1.
     */
    private static String windowPrefix(View view) {
        int type = windowType(view);
        int windowIndex = 0;
        int windowCount = 0;
        boolean found = false;
        try {
            for (View rootView : WindowInspector.getGlobalWindowViews()) {
                if (!rootView.isShown() || windowType(rootView) != type
                        || TOOL_WINDOW.equals(rootView.getTag())) continue;
                if (rootView == view) {
                    windowIndex = windowCount;
                    found = true;
                }
                windowCount++;
            }
        } catch (RuntimeException ignored) {
                    // Keep whatever was counted before the window list failed.
        }
        // Counts found before a failure in the window list are kept. If the root was not found by
        // then, it falls back to index 0 of 1.
        return "w" + type + "r" + (found ? windowIndex : 0)
                + "n" + (found ? windowCount : 1) + ":0";
    }

    /**
     * Views that must never be changed: edit fields, web views, and text views with password
     * masking or a password input type, whether text or numeric. Every other view is accepted.
     */
    static boolean canTransform(View view) {
        if (view instanceof EditText || view instanceof WebView) return false;
        if (!(view instanceof TextView)) return true;
        TextView text = (TextView) view;
        if (text.getTransformationMethod() instanceof PasswordTransformationMethod) return false;
        int type = text.getInputType();
        int klass = type & InputType.TYPE_MASK_CLASS;
        int variation = type & InputType.TYPE_MASK_VARIATION;
        if (klass == InputType.TYPE_CLASS_NUMBER) {
            return variation != InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        }
        if (klass != InputType.TYPE_CLASS_TEXT) return true;
        return variation != InputType.TYPE_TEXT_VARIATION_PASSWORD
                && variation != InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        && variation != InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
    }

        /**
         * All window param writes for popups go through OverlayTweaks.
         */
        private void updatePopup(View popup, WindowManager.LayoutParams params) {
            OverlayTweaks.updatePopup(popup, params);
    }

    /**
     * applied is the visibility this class set, used to tell its own change apart from later app
     * changes.
     */
    private record VisibilityChange(int original, int applied) {}
    /**
     * original is the app's text; replacement is the text this class set.
     */
    private record TextChange(CharSequence original, String replacement) {}
}
