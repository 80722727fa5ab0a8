package io.github.k7767c.adzen;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Small shared helpers for pages, menus and the view-hiding session. */
public final class OverlayTweaks {
    private OverlayTweaks() {
    }

    // ---- Page and menu helpers ----

    public static int dpToPx(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** Reads a field declared by the object's class or one of its superclasses, private ones too. */
    public static Object getFieldValue(Object target, String name) throws NoSuchFieldException, IllegalAccessException {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a method declared by the object's class or one of its superclasses, private ones too. */
    public static Object invokeMethod(Object target, String name, Class<?>[] types, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod(name, types);
                method.setAccessible(true);
                return method.invoke(target, args);
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Every view of the given trees, each root before its children. */
    public static List<View> views(List<? extends View> roots) {
        List<View> result = new ArrayList<>();
        for (View root : roots) {
            result.add(root);
            if (root instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) root;
                List<View> children = new ArrayList<>();
                for (int index = 0; index < group.getChildCount(); index++) children.add(group.getChildAt(index));
                result.addAll(views(children));
            }
        }
        return result;
    }

    // ---- Session members (view-hiding module) ----

    /** On start: the draw gate takes the session as owner, so matching views are held back from the next frame on. */
    static void guard(LegacySession session) {
        NativeDrawGate.prepare(session);
    }

    /** After each read: an editor command stamped by the provider is acted on once. */
    static void loaded(LegacySession session) {
        EditorCommand.apply(session);
    }

    /**
     * Once the panel is shown: its live window floats over the app, taking neither focus nor the
     * touches outside it, and dims nothing.
     */
    static void attach(RulaiFloatingPanel panel) {
        android.view.WindowManager.LayoutParams params = panel.layout();
        if (params == null) return;
        params.flags = (params.flags & ~android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                | android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        try {
            for (View root : android.view.inspector.WindowInspector.getGlobalWindowViews()) {
                if (root.getLayoutParams() == params) updatePopup(root, params);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /** When the grant check reads the rules: the editor command its cursor carries is recorded. */
    static void prime(android.app.Activity activity, android.database.Cursor cursor) {
        EditorCommand.recordCommand(ConfigBridge.contentUri(activity.getPackageName()), cursor);
    }

    /** Errors are swallowed: the window may be gone by the time it is updated. */
    static void updatePopup(View popup, android.view.WindowManager.LayoutParams params) {
        try {
            ((android.view.WindowManager) popup.getContext().getSystemService(Context.WINDOW_SERVICE))
                    .updateViewLayout(popup, params);
        } catch (RuntimeException ignored) {
        }
    }
}
