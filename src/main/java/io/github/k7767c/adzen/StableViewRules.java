package io.github.k7767c.adzen;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;

public final class StableViewRules {
    public static State state;

    public static void begin(List<View> scanned, View root) {
        state = new State(scanned, root);
    }

    public static void end() {
        state = null;
    }

    public static String textOf(View view) {
        CharSequence value = view instanceof TextView text ? text.getText() : view.getContentDescription();
        return value == null ? "" : value.toString();
    }

    public static String resourceName(View view) {
        if (view.getId() == View.NO_ID) return "";
        try {
            return view.getResources().getResourceName(view.getId());
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    public static boolean matchesNativePath(View target, View root, Selector selector, String path) {
        return NativeCore.path(
                selector.viewPath, path, selector.mode, selector.activityName,
                selector.className, target != null && target == root);
    }

    public static boolean matches(Object rule, String label, String viewId, String activityName,
                                  String path, String className) {
        try {
            State current = state;
            if (current == null) return (boolean) OverlayTweaks.invokeMethod(rule, "matches",
                    new Class[]{String.class, String.class, String.class, String.class, String.class},
                    label, viewId, activityName, path, className);
            WeakReference<View> root = current.root;
            Selector selector = current.selectorCache.get(rule);
            if (selector == null) {
                selector = new Selector(rule);
                current.selectorCache.put(rule, selector);
            }
            String selectorClass = selector.className;
            String selectorId = selector.viewId;
            String text = selector.text;
            String selectorPath = selector.viewPath;
            boolean selectorOnly = NativeCore.selectors(
                    text, selectorId, selector.activityName, selectorClass, label, viewId,
                    activityName, className);
            if (selectorOnly && (selectorPath.isEmpty() || selectorPath.equals(path))) {
                return true;
            }
            if (selectorOnly) {
                View window = root.get();
                if (window != null && beforeColon(nativePath(window)).equals(beforeColon(path))
                        && matchesNativePath(window, window, selector, path)) {
                    DrawProbe.event(12);
                    return true;
                }
            }
            if (selectorOnly && AlipayTabs.matchesCachedView(selector, path, current, activityName)) {
                return true;
            }
            // 仅 hide 模式、且路径前缀一致时，按类名/文本/资源名在本次扫描的视图中查找唯一目标。
            boolean tab = "com.eg.android.AlipayGphone".equals(selector.packageName) && "理财".equals(text);
            if (!selectorOnly || !"hide".equals(selector.mode) || selector.activityName.isEmpty()
                    || selectorClass.isEmpty() || selectorPath.isEmpty()
                    || !beforeColon(selectorPath).equals(beforeColon(path))
                    || selectorId.isEmpty() && !tab) {
                return false;
            }
            if (!selector.searched) {
                selector.searched = true;
                View rootView = root.get();
                View target = null;
                boolean found = false;
                for (WeakReference<View> reference : current.views) {
                    View view = reference.get();
                    if (view == null || view.getRootView() != rootView
                            || !selectorClass.equals(view.getClass().getName())
                            || !text.isEmpty() && !text.equals(textOf(view))
                            || !selectorId.isEmpty() && !selectorId.equals(resourceName(view))
                            || tab && !isInBottomNavigation(view, rootView)) continue;
                    // 只有唯一命中时才缓存；出现多个命中则缓存空。
                    if (found) { target = null; break; }
                    found = true;
                    target = view;
                }
                selector.cachedView = new WeakReference<>(target);
            }
            View cachedView = selector.cachedView == null ? null : selector.cachedView.get();
            return cachedView != null && path.equals(nativePath(cachedView));
        } catch (Exception failure) {
            DrawProbe.error("rule-match", failure);
            return false;
        }
    }

    public static boolean isInBottomNavigation(View view, View window) {
        if (window == null || window.getHeight() <= 0) return false;
        int[] viewLoc = new int[2], rootLoc = new int[2];
        view.getLocationOnScreen(viewLoc);
        window.getLocationOnScreen(rootLoc);
        if (viewLoc[1] < rootLoc[1] + window.getHeight() * 0.7f) return false;
        ViewParent parent = view.getParent();
        // 向上最多四层，寻找同时包含"消息"与"我的"的较矮容器。
        for (int depth = 0; depth < 4 && parent instanceof ViewGroup group; depth++, parent = parent.getParent()) {
            if (group == window || group.getHeight() > window.getHeight() / 3) return false;
            boolean message = false, mine = false;
            for (var child : OverlayTweaks.views(Collections.singletonList(group))) {
                String text = textOf(child);
                message |= "消息".equals(text);
                mine |= "我的".equals(text);
            }
            if (message && mine) return true;
        }
        return false;
    }

    public static String readStringField(Object target, String field) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return (String) OverlayTweaks.invokeMethod(target, field, new Class<?>[0]);
    }

    public static String nativePath(View view) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Class<?> bridge = Class.forName("io.github.k7767c.adzen.NativeViewBlocker");
        Method method = bridge.getDeclaredMethod("path", View.class);
        method.setAccessible(true);
        return (String) method.invoke(null, view);
    }

    public static String beforeColon(String value) {
        int index = value.indexOf(':');
        return index < 0 ? value : value.substring(0, index);
    }

    public static final class Selector {
        public final String text;
        public final String viewId;
        public final String activityName;
        public final String viewPath;
        public final String className;
        public final String mode;
        public final String packageName;
        public final String key;

        public Selector(Object rule) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            text = readStringField(rule, "text");
            viewId = readStringField(rule, "viewId");
            activityName = readStringField(rule, "activityName");
            viewPath = readStringField(rule, "viewPath");
            className = readStringField(rule, "className");
            mode = readStringField(rule, "mode");
            packageName = readStringField(rule, "packageName");
            key = readStringField(rule, "id") + "\0" + text + "\0" + viewId + "\0"
                    + activityName + "\0" + viewPath + "\0" + className + "\0" + mode;
        }
        public WeakReference<View> cachedView;
        public boolean searched;
    }

    public static final class State {
        public final ArrayList<WeakReference<View>> views = new ArrayList<>();
        public final IdentityHashMap<Object, Selector> selectorCache = new IdentityHashMap<>();
        public final WeakReference<View> root;

        public State(List<View> views, View root) {
            for (View view : views) this.views.add(new WeakReference<>(view));
            this.root = new WeakReference<>(root);
        }
    }
}
