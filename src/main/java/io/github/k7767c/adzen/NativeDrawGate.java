/*
 * Decides, on the main thread, whether a native view should be hidden before it draws, using hide
 * and show rules read by reflection from a session object. prepare copies a session's state into
 * an Owner, kept in owners under the session's blocker, and maps each of the session's root views
 * to that Owner in rootOwners. shouldSkip first looks for a cached Entry in entries; failing that,
 * it runs the Owner's selectors and, when the final match is a hide rule, records the old
 * visibility, caches an Entry and hides the view. capture merges the cached entries and a
 * blocker's hidden map into each other, visibilityRequest turns later visibility requests on
 * cached views into GONE, and pause and clear switch an Owner off. The visibilityDepth counter
 * marks setVisibility calls made by visibility(), so shouldSkip and visibilityRequest let those
 * calls through.
 */
package io.github.k7767c.adzen;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class NativeDrawGate {
    /**
     * Maps a session's blocker object to its Owner; weak keys let a discarded blocker drop out.
     */
    public static final WeakHashMap owners = new WeakHashMap();
    /**
     * Maps each view the gate is keeping hidden to the Entry snapshot taken when it was hidden.
     */
    public static final WeakHashMap entries = new WeakHashMap();
    /**
     * Maps a root view to a WeakReference to its Owner, so the map's strongly held values do not
     * keep an Owner alive.
     */
    public static final WeakHashMap rootOwners = new WeakHashMap();
    // Nesting depth of setVisibility calls issued by this gate on the current thread.
    public static final ThreadLocal<Integer> visibilityDepth = new ThreadLocal<>();

    /**
     * True only when owner is non-null and flagged active, its session is still reachable, the
     * session's activity is alive and not destroyed, and the session's running field is true. Any
     * reflection failure is logged and counts as inactive.
     */
    public static boolean isActive(Owner owner) {
        Object session;
        if (owner != null && owner.active && (session = owner.target.get()) != null) {
            try {
                Activity activity = (Activity) ((WeakReference) OverlayTweaks.getFieldValue(session, "activity")).get();
                return activity != null
                        && !activity.isDestroyed()
                        && (Boolean) OverlayTweaks.getFieldValue(session, "running");
            } catch (Exception error) {
                DrawProbe.error("native-gate-active", error);
            }
        }
        return false;
    }

    public static boolean isSuppressed() {
        Integer depth = visibilityDepth.get();
        return depth != null && depth > 0;
    }

    /**
     * Returns the cached Entry only while its owner is active and the view's root, text and
     * resource name are unchanged; otherwise it drops the entry so the next draw re-runs the
     * rules. An entry with no matched rule keys is accepted without a rule check, while others
     * must still pass matchesEntry.
     */
    public static Entry findEntry(View view) {
        Entry entry = (Entry) entries.get(view);
        if (entry == null) {
            return null;
        }
        Owner owner = (Owner) entry.owner.get();
        if (!isActive(owner) || entry.rootRef.get() != view.getRootView()
                || !entry.text.equals(StableViewRules.textOf(view))
                || !entry.resourceName.equals(StableViewRules.resourceName(view))) {
            entries.remove(view);
            return null;
        }
        if (entry.matchedRules.isEmpty() || matchesEntry(view, entry, owner)) {
            return entry;
        }
        entries.remove(view);
        return null;
    }

    /**
     * Reuses one Owner per blocker and refreshes all of its fields on each call. active needs both
     * running and feed to be true. If reflection fails, the error is logged and any fields already
     * set keep their new values.
     */
    public static void prepare(Object session) {
        try {
            Object target = OverlayTweaks.getFieldValue(session, "blocker");
            Owner owner = (Owner) owners.get(target);
            if (owner == null) {
                owner = new Owner(session, target);
                owners.put(target, owner);
            }
            Activity activity = (Activity) ((WeakReference) OverlayTweaks.getFieldValue(session, "activity")).get();
            owner.activityName = activity == null ? "" : activity.getClass().getName();
            owner.decorRef = new WeakReference(activity == null ? null : activity.getWindow().getDecorView());
            owner.active = (Boolean) OverlayTweaks.getFieldValue(session, "running")
                    && (Boolean) OverlayTweaks.getFieldValue(session, "feed");
            // Staged rules are appended to a copy of the session's rules, so they come last and
            // win under shouldSkip's last-match rule.
            List selected = new ArrayList((List) OverlayTweaks.getFieldValue(session, "rules"));
            Iterator staged = ((Map) OverlayTweaks.getFieldValue(session, "staged")).values().iterator();
            while (staged.hasNext()) {
                selected.add(staged.next());
            }
            List selectors = new ArrayList();
            for (Object rule : selected) {
                selectors.add(new StableViewRules.Selector(rule));
            }
            owner.rules = selectors;
            if (activity != null) {
                ViewStrategies.prepare(activity);
            }
            DrawProbe.state(session);
            Iterator roots = ((List) OverlayTweaks.invokeMethod(session, "roots", new Class[0])).iterator();
            while (roots.hasNext()) {
                View root = (View) roots.next();
                // Roots with the tool-window tag are never mapped here, so shouldSkip cannot find
                // an owner for them through this map.
                if (!"io.github.example.adzen.rulai.tool-window".equals(root.getTag())) {
                    rootOwners.put(root, new WeakReference(owner));
                }
            }
        } catch (Exception error) {
            DrawProbe.error("native-gate", error);
        }
    }

    /**
     * hidden maps views to visibility values. prepare runs first so the rules are current.
     * Matching, non-strategy entries of this owner are then added to hidden as GONE. Entries
     * selected by UnhiddenOwnerPredicate are then removed, and every GONE view in hidden ends up
     * with an Entry. Finally the strategy and visual gates are synced with the merged map.
     */
    public static void capture(Object blocker, Map<View, Integer> hidden) {
        Owner owner = (Owner) owners.get(blocker);
        if (owner == null) {
            return;
        }
        Object target = owner.target.get();
        if (target != null) {
            prepare(target);
        }
        ArrayList snapshot = new ArrayList(entries.entrySet());
        for (Object record : snapshot) {
            Map.Entry item = (Map.Entry) record;
            if (((Entry) item.getValue()).owner.get() == owner
                    && !hidden.containsKey(item.getKey())
                    && !((Entry) item.getValue()).usesStrategy
                    && matchesEntry((View) item.getKey(), (Entry) item.getValue(), owner)) {
                hidden.put((View) item.getKey(), Integer.valueOf(View.GONE));
            }
        }
        entries.entrySet().removeIf(new UnhiddenOwnerPredicate(owner, hidden));
        for (Object value : hidden.entrySet()) {
            Map.Entry item = (Map.Entry) value;
            if (((Integer) item.getValue()).intValue() == View.GONE) {
                Entry existing = (Entry) entries.get(item.getKey());
                // Rebuilds the entry when it is missing, uses a strategy, belongs to another owner
                // or no longer matches; the new Entry works out matchedRules again against the
                // current rules.
                if (existing == null || existing.usesStrategy || existing.owner.get() != owner
                        || !matchesEntry((View) item.getKey(), existing, owner)) {
                    entries.put(item.getKey(), new Entry(owner, (View) item.getKey()));
                }
            }
        }
        ViewStrategies.sync(blocker, hidden);
        NativeVisualGate.sync(blocker, hidden);
        DrawProbe.captured(owner, hidden);
    }

    /**
     * Stores in the blocker's hidden map a record built from previousVisibility and View.GONE, in
     * that order, replacing any record already there. The record class is the existing record's
     * class when one exists, and is otherwise loaded by name.
     */
    public static void recordHidden(Owner owner, View view, int previousVisibility) {
        try {
            Object nativeBlocker = owner.blockerRef.get();
            if (nativeBlocker == null) {
                return;
            }
            Map hidden = (Map) OverlayTweaks.getFieldValue(nativeBlocker, "hidden");
            Object previousRecord = hidden.get(view);
            Class recordClass = previousRecord == null
                    ? Class.forName("io.github.k7767c.adzen.NativeViewBlocker$VisibilityChange",
                            true, NativeDrawGate.class.getClassLoader())
                    : previousRecord.getClass();
            Constructor constructor = recordClass.getDeclaredConstructor(Integer.TYPE, Integer.TYPE);
            constructor.setAccessible(true);
            hidden.put(view, constructor.newInstance(Integer.valueOf(previousVisibility), Integer.valueOf(View.GONE)));
        } catch (Exception error) {
            DrawProbe.error("native-gate", error);
        }
    }

    public static void clear(Object blocker) {
        ViewStrategies.clear(blocker);
        NativeVisualGate.clear(blocker);
        // The owner is deactivated before its entries are dropped, so any Entry still held
        // elsewhere fails isActive().
        Owner owner = (Owner) owners.remove(blocker);
        if (owner != null) {
            owner.active = false;
            entries.entrySet().removeIf(new OwnerMatchPredicate(owner, 0));
            rootOwners.entrySet().removeIf(new OwnerMatchPredicate(owner, 1));
        }
    }

    /**
     * Requires an active owner and an unchanged root, text and resource name. A tab-matched entry
     * must still pass the tab check against the current decor view. At least one of the entry's
     * rule keys must also still be among the owner's rules. Example: an entry matched key K, and a
     * later prepare drops K, so this returns false and findEntry evicts the entry. An empty
     * matchedRules always yields false.
     */
    public static boolean matchesEntry(View view, Entry entry, Owner owner) {
        if (!isActive(owner)
                || entry.rootRef.get() != view.getRootView()
                || !entry.text.equals(StableViewRules.textOf(view))
                || !entry.resourceName.equals(StableViewRules.resourceName(view))
                || (entry.tabMatched && !AlipayTabs.isLicaiTab(view, (View) owner.decorRef.get()))) {
            return false;
        }
        Iterator rules = owner.rules.iterator();
        while (rules.hasNext()) {
            if (entry.matchedRules.contains(((StableViewRules.Selector) rules.next()).key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only clears the active flag, so cached entries fail isActive and are dropped by findEntry as
     * they are met, until prepare sets active again.
     */
    public static void pause(Object session) {
        try {
            Object target = OverlayTweaks.getFieldValue(session, "blocker");
            Owner owner = (Owner) owners.get(target);
            if (owner != null) {
                owner.active = false;
            }
        } catch (Exception error) {
            DrawProbe.error("native-gate", error);
        }
    }

    /**
     * Returns true when the view should not be drawn. The answer is false off the main thread,
     * inside the gate's own setVisibility call, for WebView, SurfaceView and TextureView, and for
     * views whose parent is not a ViewGroup.
     */
    public static boolean shouldSkip(View view) {
        if (view == null || isSuppressed() || Looper.myLooper() != Looper.getMainLooper()) {
            return false;
        }
        if (findEntry(view) != null) {
            DrawProbe.event(5);
            return true;
        }
        WeakReference ownerRef = (WeakReference) rootOwners.get(view.getRootView());
        Owner owner = ownerRef == null ? null : (Owner) ownerRef.get();
        if (!isActive(owner)) {
            return false;
        }
        List rules = owner.rules;
        WeakReference blockerRef = owner.blockerRef;
        if (rules.isEmpty()
                || !(view.getParent() instanceof ViewGroup)
                || view instanceof WebView
                || view instanceof SurfaceView
                || view instanceof TextureView) {
            return false;
        }
        try {
            String text = StableViewRules.textOf(view);
            String resourceName = StableViewRules.resourceName(view);
            String clazz = view.getClass().getName();
            // The activity name and the native path are worked out at most once, and only after a
            // selector has matched the view's text, id and class.
            String activity = null;
            String nativePath = null;
            int mode = -1;
            // The last matching hide/show rule decides the outcome.
            for (Object selected : owner.rules) {
                StableViewRules.Selector selector = (StableViewRules.Selector) selected;
                String selectorMode = selector.mode;
                String selectorActivity = selector.activityName;
                String selectorClass = selector.className;
                String selectorId = selector.viewId;
                String selectorText = selector.text;
                // Selectors whose mode is neither hide nor show are ignored here.
                if (!"hide".equals(selectorMode) && !"show".equals(selectorMode)) {
                    continue;
                }
                // An empty selector field matches anything; for example, empty text and class with
                // id "banner" match any view whose resource name is "banner".
                if ((selectorText.isEmpty() || selectorText.equals(text))
                        && (selectorId.isEmpty() || selectorId.equals(resourceName))
                        && (selectorClass.isEmpty() || selectorClass.equals(clazz))) {
                    if (activity == null) {
                        Activity currentActivity = (Activity) ((WeakReference) OverlayTweaks.getFieldValue(
                                owner.target.get(), "activity")).get();
                        if (currentActivity == null) {
                            // If the session's activity is gone by the first match, the view is
                            // drawn.
                            return false;
                        }
                        activity = currentActivity.getClass().getName();
                    }
                    if (selectorActivity.isEmpty() || selectorActivity.equals(activity)) {
                        if (nativePath == null) {
                            nativePath = StableViewRules.nativePath(view);
                        }
                        boolean matched = StableViewRules.matchesNativePath(
                                view.getRootView(), (View) owner.decorRef.get(), selector, nativePath)
                                || AlipayTabs.matchesNative(view, (View) owner.decorRef.get(),
                                        selector, activity);
                        if (matched) {
                            // Every later match overwrites mode. Example: a hide rule and then a
                            // show rule both match, so mode ends as VISIBLE and the view is drawn.
                            mode = "hide".equals(selectorMode) ? View.GONE : View.VISIBLE;
                        }
                    }
                }
            }
            // Both -1 (no match) and VISIBLE let the view draw.
            if (mode != View.GONE) {
                return false;
            }
            Method canTransform = Class.forName("io.github.k7767c.adzen.NativeViewBlocker")
                    .getDeclaredMethod("canTransform", View.class);
            canTransform.setAccessible(true);
            // The blocker's static canTransform check can still veto hiding.
            if (!(Boolean) canTransform.invoke(null, view)) {
                return false;
            }
            // The previous visibility is recorded before the change. setVisibility then runs under
            // suppression; otherwise visibilityRequest would find the new entry and overwrite the
            // record with GONE as the previous value.
            recordHidden(owner, view, view.getVisibility());
            entries.put(view, new Entry(owner, view));
            ViewStrategies.hide(blockerRef.get(), view);
            NativeVisualGate.hide(blockerRef.get(), view);
            visibility(view, View.GONE);
            DrawProbe.event(5);
            return true;
        } catch (Exception error) {
            DrawProbe.error("native-gate", error);
            return false;
        }
    }

    /**
     * Returns the visibility to apply. For a view with a valid entry, every request becomes GONE
     * and the requested value is recorded instead; for example, setVisibility(VISIBLE) stores a
     * record built from VISIBLE and GONE and applies GONE.
     */
    public static int visibilityRequest(View view, int visibility) {
        if (isSuppressed() || Looper.myLooper() != Looper.getMainLooper()) {
            return visibility;
        }
        Entry entry = findEntry(view);
        if (entry == null) {
            return visibility;
        }
        recordHidden((Owner) entry.owner.get(), view, visibility);
        DrawProbe.event(6);
        return View.GONE;
    }

    /**
     * Raises this thread's depth for the call and restores it in finally even if setVisibility
     * throws, removing the ThreadLocal when it was unset, so nested calls unwind to the right
     * level.
     */
    public static void visibility(View view, int visibility) {
        Integer depth = visibilityDepth.get();
        visibilityDepth.set(depth == null ? Integer.valueOf(1) : Integer.valueOf(depth.intValue() + 1));
        try {
            view.setVisibility(visibility);
        } finally {
            if (depth == null) {
                visibilityDepth.remove();
            } else {
                visibilityDepth.set(depth);
            }
        }
    }

    /**
     * Per-blocker state. Session and blocker are held weakly, and rules is replaced as a whole by
     * prepare rather than changed in place.
     */
    public static final class Owner {
        public final WeakReference target;
        public final WeakReference blockerRef;
        public boolean active;
        public String activityName = "";
        public List rules = Collections.emptyList();
        public WeakReference decorRef = new WeakReference(null);

        public Owner(Object session, Object blocker) {
            target = new WeakReference(session);
            blockerRef = new WeakReference(blocker);
        }
    }

    /**
     * A snapshot taken when a view is hidden. Any change to its root, text or resource name
     * invalidates it, and matchedRules holds the keys of the hide selectors that matched the view.
     */
    public static final class Entry {
        public final WeakReference owner;
        public final WeakReference rootRef;
        public final String text;
        public final String resourceName;
        public final boolean tabMatched;
        public final HashSet matchedRules = new HashSet();
        public final boolean usesStrategy;

        public Entry(Owner ownerValue, View view) {
            owner = new WeakReference(ownerValue);
            rootRef = new WeakReference(view.getRootView());
            text = StableViewRules.textOf(view);
            resourceName = StableViewRules.resourceName(view);
            // Fixed when the entry is built. capture skips such entries when re-marking views and
            // rebuilds them.
            usesStrategy = ViewStrategies.enabled(ViewStrategies.mode) && ViewStrategies.count > 0;
            boolean nativeTab = false;
            try {
                String path = StableViewRules.nativePath(view);
                for (Object selected : ownerValue.rules) {
                    StableViewRules.Selector selector = (StableViewRules.Selector) selected;
                    // Only hide selectors that NativeCore.selectors accepts for this view count.
                    // The activity name used is the one stored by prepare, not the live activity.
                    if (!"hide".equals(selector.mode)
                            || !NativeCore.selectors(selector.text, selector.viewId, selector.activityName,
                                    selector.className, text, resourceName, ownerValue.activityName,
                                    view.getClass().getName())) {
                        continue;
                    }
                    // Rules without text or id must also match by native path or tab.
                    if (!StableViewRules.matchesNativePath(view.getRootView(), (View) ownerValue.decorRef.get(),
                            selector, path)
                            && selector.viewId.isEmpty()
                            && selector.text.isEmpty()
                            && !AlipayTabs.matchesNative(view, (View) ownerValue.decorRef.get(),
                                    selector, ownerValue.activityName)) {
                        continue;
                    }
                    matchedRules.add(selector.key);
                    // tabMatched becomes true if any counted selector matches through the tab
                    // check, and matchesEntry then keeps demanding that check. An exception
                    // mid-loop keeps the keys already added.
                    if (AlipayTabs.matchesNative(view, (View) ownerValue.decorRef.get(), selector,
                            ownerValue.activityName)) {
                        nativeTab = true;
                    }
                }
            } catch (Exception error) {
                DrawProbe.error("native-gate", error);
            }
            tabMatched = nativeTab;
        }
    }

    public static final class LooperCheck {
        public static boolean isOffMainThread() {
            // Also true on threads with no looper, where myLooper returns null.
            return Looper.myLooper() != Looper.getMainLooper();
        }
    }
}
