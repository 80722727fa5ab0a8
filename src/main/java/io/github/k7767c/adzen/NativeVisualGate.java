/*
 * Hides views by driving both the view alpha and its RenderNode alpha to zero, saving the first
 * values so they can be put back. hide, release, clear and sync manage the saved states per owner.
 * alphaRequest and renderRequest take alpha values requested elsewhere; for a hidden view they
 * return zero and record the requested view alpha for a later restore. Writes made by this class
 * run inside runSuppressed, which raises thread-local depths so those request methods pass them
 * through unchanged.
 */
package io.github.k7767c.adzen;

import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

public final class NativeVisualGate {
    /**
     * Per-view snapshot taken at first hide; the owner is held weakly and compared by identity in
     * clear and sync.
     */
    public static final class State {
        public final WeakReference<Object> owner;
        public final float originalRenderAlpha;
        public final WeakReference<Object> renderNodeRef;
        /**
         * Mutable because alphaRequest updates these to the latest value requested while hidden,
         * which release then applies.
         */
        public float originalAlpha;
        public float transitionAlpha;

        /**
         * Reads the view's alpha, its transition alpha and its RenderNode alpha, and registers the
         * node so renderRequest can map it back to the view. Reads that fail or whose member was
         * not found fall back to 1.0 and a null node.
         */
        public State(Object owner, View view) {
            this.owner = new WeakReference<>(owner);
            originalAlpha = view.getAlpha();
            transitionAlpha = readTransitionAlpha(view);
            initReflection();
            Object node = null;
            try {
                if (renderNodeField != null) {
                    node = renderNodeField.get(view);
                }
            } catch (Exception error) {
                DrawProbe.error("render-node-read", error);
            }
            renderNodeRef = new WeakReference<>(node);
            originalRenderAlpha = readRenderAlpha(node);
            if (node != null) viewsByRenderNode.put(node, new WeakReference<>(view));
        }
    }

    /**
     * Hidden views and their saved state; weak keys let detached views be collected.
     */
    public static final WeakHashMap<View, State> states = new WeakHashMap<>();
    /**
     * Reverse map from RenderNode to view, used by renderRequest.
     */
    public static final WeakHashMap<Object, WeakReference<View>> viewsByRenderNode = new WeakHashMap<>();
    /**
     * Per-thread nesting count of runSuppressed; above zero, the request methods return the
     * requested value unchanged.
     */
    public static final ThreadLocal<Integer> suppressDepth = new ThreadLocal<>();
    public static boolean initialized;
    public static Method transitionGetMethod;
    public static Method transitionSetMethod;
    public static Method renderGetMethod;
    public static Method renderSetMethod;
    public static Field renderNodeField;

    public static void initReflection() {
        // The flag is set before any lookup, so each lookup is tried once per process and failures
        // are not retried. Each of the three groups fails on its own and leaves its fields null.
        if (initialized) return;
        initialized = true;
        try {
            transitionGetMethod = View.class.getDeclaredMethod("getTransitionAlpha");
            transitionGetMethod.setAccessible(true);
            transitionSetMethod = View.class.getDeclaredMethod(
                    "setTransitionAlpha", float.class);
            transitionSetMethod.setAccessible(true);
        } catch (Exception error) {
            DrawProbe.error("transition-alpha-api", error);
        }
        try {
            Class<?> renderNodeClass = Class.forName("android.graphics.RenderNode");
            renderGetMethod = renderNodeClass.getDeclaredMethod("getAlpha");
            renderSetMethod = renderNodeClass.getDeclaredMethod(
                    "setAlpha", float.class);
            renderGetMethod.setAccessible(true);
            renderSetMethod.setAccessible(true);
        } catch (Exception error) {
            DrawProbe.error("render-alpha-api", error);
        }
        try {
            renderNodeField = View.class.getDeclaredField("mRenderNode");
            renderNodeField.setAccessible(true);
        } catch (Exception error) {
            DrawProbe.error("render-node-field", error);
        }
    }

    public static void hide(Object owner, View view) {
        // The state is made only once, so a second hide keeps the first snapshot instead of
        // recording zero alphas.
        if (!states.containsKey(view)) states.put(view, new State(owner, view));
        State saved = states.get(view);
        runSuppressed(new AlphaTransition(view, saved));
    }

    /**
     * Removes the state and its node mapping before writing the saved alphas back. It does nothing
     * for a view that is not hidden.
     */
    public static void release(View view) {
        State saved = states.remove(view);
        if (saved == null) return;
        Object node = saved.renderNodeRef.get();
        if (node != null) viewsByRenderNode.remove(node);
        runSuppressed(new AlphaTransition(saved, view));
    }

    /**
     * Releases only views hidden for this owner; a copy is iterated because release removes from
     * states.
     */
    public static void clear(Object owner) {
        for (Map.Entry<View, State> entry : new ArrayList<>(states.entrySet())) {
            if (entry.getValue().owner.get() == owner) {
                release(entry.getKey());
            }
        }
    }

        /**
         * First releases this owner's views that are no longer wanted GONE, then hides each view
         * that is. Views wanted VISIBLE or INVISIBLE are only released, never hidden here.
         */
        public static void sync(Object owner, Map<View, Integer> desired) {
        for (Map.Entry<View, State> entry : new ArrayList<>(states.entrySet())) {
            if (entry.getValue().owner.get() == owner
                    && !Integer.valueOf(View.GONE).equals(desired.get(entry.getKey()))) {
                release(entry.getKey());
            }
        }
        for (Map.Entry<View, Integer> entry : desired.entrySet()) {
            if (entry.getValue() == View.GONE) hide(owner, entry.getKey());
        }
    }
        /**
         * Returns zero for a view this class hides and stores the requested value, in
         * transitionAlpha or originalAlpha by the flag, so release later applies it. Requests pass
         * through during suppression, while NativeDrawGate is suppressed, or off the main thread.
         */
        public static float alphaRequest(View view, float requested, boolean transition) {
        Integer depth = suppressDepth.get();
        if (depth != null && depth > 0
                || NativeDrawGate.isSuppressed()
                || NativeDrawGate.LooperCheck.isOffMainThread()) return requested;
        State saved = states.get(view);
        // A state without a matching NativeDrawGate entry is stale; it is released and the request
        // goes through.
        if (saved != null && NativeDrawGate.findEntry(view) == null) {
            release(view); saved = null;
        }
        if (saved == null) return requested;
        if (transition) saved.transitionAlpha = requested;
        else saved.originalAlpha = requested;
        DrawProbe.event(11);
        return 0.0f;
    }

    /**
     * Same gate for RenderNode alpha: zero while the node's view is hidden. The requested value is
     * not stored.
     */
    public static float renderRequest(Object renderNode, float requested) {
        Integer depth = suppressDepth.get();
        if (depth != null && depth > 0
                || NativeDrawGate.isSuppressed()
                || NativeDrawGate.LooperCheck.isOffMainThread()) return requested;
        final WeakReference<View> viewRef = viewsByRenderNode.get(renderNode);
        final View view = viewRef == null ? null : viewRef.get();
        if (view == null) return requested;
        State saved = states.get(view);
        if (saved != null && NativeDrawGate.findEntry(view) == null) {
            release(view); saved = null;
        }
        return saved == null ? requested : 0.0f;
    }

    /**
     * Falls back to 1.0 when the getter was not found or the call throws.
     */
    public static float readTransitionAlpha(View view) {
        initReflection();
        try {
            return transitionGetMethod == null ? 1.0f
                    : ((Number) transitionGetMethod.invoke(view)).floatValue();
        } catch (Exception error) {
            DrawProbe.error("transition-alpha-read", error);
            return 1.0f;
        }
    }

    /**
     * Returns 1.0 for a null node, a missing getter or a failed call.
     */
    public static float readRenderAlpha(Object node) {
        try {
            return node == null || renderGetMethod == null ? 1.0f
                    : ((Number) renderGetMethod.invoke(node)).floatValue();
        } catch (Exception error) {
            DrawProbe.error("render-alpha-read", error);
            return 1.0f;
        }
    }

    /**
     * Writes only when the value differs; failures are reported, not thrown.
     */
    public static void writeRenderAlpha(Object node, float alpha) {
        try {
            if (node != null && renderSetMethod != null
                    && readRenderAlpha(node) != alpha) {
                renderSetMethod.invoke(node, alpha);
            }
        } catch (Exception error) {
            DrawProbe.error("render-alpha-write", error);
        }
    }

    /**
     * Raises both this class's depth and NativeDrawGate's visibility depth for the action, then
     * sets back the prior values or removes them. This keeps nesting correct and clears the
     * thread-locals after the outer call.
     */
    public static void runSuppressed(Runnable action) {
        final Integer old = suppressDepth.get();
        final Integer oldDraw = NativeDrawGate.visibilityDepth.get();
        suppressDepth.set(old == null ? 1 : old + 1);
        NativeDrawGate.visibilityDepth.set(oldDraw == null ? 1 : oldDraw + 1);
        try {
            action.run();
        } finally {
            if (old == null) suppressDepth.remove();
            else suppressDepth.set(old);
            if (oldDraw == null) NativeDrawGate.visibilityDepth.remove();
            else NativeDrawGate.visibilityDepth.set(oldDraw);
        }
    }

    // (View, State) hides the view; (State, View) restores the saved alpha.
    private static final class AlphaTransition implements Runnable {
        private final Object first;
        private final Object second;

        private AlphaTransition(Object first, Object second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public void run() {
            // The argument order picks the branch; hiding writes zero to the node and the view and
            // does not touch transition alpha.
            if (!(first instanceof State)) {
                View view = (View) first;
                State state = (State) second;
                writeRenderAlpha(state.renderNodeRef.get(), 0.0f);
                view.setAlpha(0.0f);
                view.invalidate();
                return;
            }
            State state = (State) first;
            View view = (View) second;
            writeRenderAlpha(state.renderNodeRef.get(), state.originalRenderAlpha);
            // originalAlpha may hold a value recorded by alphaRequest while hidden, not only the
            // one captured at first hide.
            view.setAlpha(state.originalAlpha);
            if (transitionSetMethod != null) {
                try {
                    transitionSetMethod.invoke(view, state.transitionAlpha);
                } catch (Exception error) {
                    DrawProbe.error("transition-alpha-restore", error);
                }
            }
            view.invalidate();
        }
    }
}
