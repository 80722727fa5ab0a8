package io.github.k7767c.adzen;

import android.app.Activity;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public final class AlipayTabs {
    /**
     * Re-entry guard: hiding views can call the hooked refresh methods again, and while this is
     * set those nested calls do nothing.
     */
    public static boolean refreshing;
    /**
     * Weak set, so each class loader is hooked once and unloaded loaders can still be collected.
     */
    public static final Set hookedLoaders = Collections.newSetFromMap(new WeakHashMap());

    /**
     * True only for the second child of the system tabs TabWidget in root's window whose subtree
     * has a TextView reading 理财; subtrees over 80 views are rejected to bound the scan.
     */
    public static boolean isLicaiTab(View view, View root) {
        if (view != null && root != null) {
            if (view.getRootView() == root && "com.alipay.android.launcher.tab.TabWidgetItemView".equals(view.getClass().getName()) && (view.getParent() instanceof TabWidget)) {
                TabWidget tabWidget = (TabWidget) view.getParent();
                if (tabWidget.getId() == android.R.id.tabs && tabWidget.indexOfChild(view) == 1) {
                    List<View> viewsContent = OverlayTweaks.views(Collections.singletonList(view));
                    if (viewsContent.size() > 80) {
                        return false;
                    }
                    for (View child : viewsContent) {
                        if ((child instanceof TextView) && "理财".contentEquals(((TextView) child).getText())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public static void hookTabMethods(ClassLoader classLoader) {
        // add() returns false for a loader already seen, which keeps hooks from being installed
        // twice.
        if (ViewStrategies.isHookEnabled() && "com.eg.android.AlipayGphone".equals(ViewStrategies.hostPackage) && hookedLoaders.add(classLoader)) {
            for (String className : new String[]{"com.alipay.android.launcher.tab.TabBarManager", "com.alipay.android.launcher.tab.TabWidgetItemView"}) {
                try {
                    Class<?> type = Class.forName(className, false, classLoader);
                    for (String methodName : className.equals("com.alipay.android.launcher.tab.TabWidgetItemView") ? new String[]{"refreshWithDefaultIcon", "setTabIcon"} : new String[]{"refreshTabBar", "refreshTabBarInternal", "initYoungStyle", "refreshDefaultTabs"}) {
                        // DrawProbe.hook gets a NoSuchMethodException when no method of that name
                        // exists, otherwise null.
                        DrawProbe.hook("alipay-native-" + methodName, XposedBridge.hookAllMethods(type, methodName, new XC_MethodHook() {
                            public void afterHookedMethod(XC_MethodHook.MethodHookParam param) {
                                View view;
                                if (param.hasThrowable()) {
                                    return;
                                }
                                if (param.thisObject instanceof View) {
                                    view = (View) param.thisObject;
                                } else {
                                    view = null;
                                }
                                // Skips when the hooked method threw, when a refresh is already
                                // running, or off the main thread.
                                if (!AlipayTabs.refreshing && ViewStrategies.isHookEnabled() && "com.eg.android.AlipayGphone".equals(ViewStrategies.hostPackage) && !NativeDrawGate.LooperCheck.isOffMainThread()) {
                                    AlipayTabs.refreshing = true;
                                    try {
                                        if (view != null) {
                                            // When the hooked object is a view only its subtree is
                                            // handled; the return still runs the finally reset.
                                            ViewStrategies.hideOwnedViews(view);
                                            return;
                                        }
                                        Iterator it = new ArrayList(NativeDrawGate.owners.values()).iterator();
                                        while (it.hasNext()) {
                                            NativeDrawGate.Owner owner = (NativeDrawGate.Owner) it.next();
                                            if (NativeDrawGate.isActive(owner)) {
                                                // Each owner's target must hold an activity field of
                                                // type WeakReference<Activity>; any failure falls to
                                                // the catch and is logged.
                                                Activity activity = (Activity) ((WeakReference) OverlayTweaks.getFieldValue(owner.target.get(), "activity")).get();
                                                if (activity != null && "com.eg.android.AlipayGphone".equals(activity.getPackageName())) {
                                                    View decorView = activity.getWindow().getDecorView();
                                                    // Narrows to the tab bar when present, otherwise the
                                                    // whole decor view is used.
                                                    View tabs = decorView.findViewById(android.R.id.tabs);
                                                    if (tabs != null) {
                                                        decorView = tabs;
                                                    }
                                                    ViewStrategies.hideOwnedViews(decorView);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        DrawProbe.error("alipay-native-refresh", e);
                                    } finally {
                                        AlipayTabs.refreshing = false;
                                    }
                                }
                            }
                        }).isEmpty() ? new NoSuchMethodException(methodName) : null);
                    }
                } catch (Throwable error) {
                    // A class missing from this loader is logged and the next class is still
                    // tried.
                    DrawProbe.error("alipay-native-api", error);
                }
            }
        }
    }

    public static boolean matchesNative(View view, View root, StableViewRules.Selector selector, String activityName) {
        // Needs the hook enabled, Alipay as host, a native rule match, and the view to be the 理财
        // tab.
        if (!ViewStrategies.isHookEnabled() || !"com.eg.android.AlipayGphone".equals(ViewStrategies.hostPackage) || !NativeCore.alipay(selector.packageName, selector.mode, selector.activityName, activityName, selector.className, selector.text, selector.viewId, selector.viewPath) || !isLicaiTab(view, root)) {
            return false;
        }
        return true;
    }

    public static boolean matchesCachedView(StableViewRules.Selector selector, String path, StableViewRules.State state, String activityName) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        View root = state.root.get();
        if ("com.eg.android.AlipayGphone".equals(selector.packageName) && "com.alipay.android.launcher.tab.TabWidgetItemView".equals(selector.className)) {
            Iterator it = state.views.iterator();
            while (it.hasNext()) {
                View view = (View) ((WeakReference) it.next()).get();
                // A cached view matches only if the native check passes and its path equals path
                // exactly.
                if (matchesNative(view, root, selector, activityName) && path.equals(StableViewRules.nativePath(view))) {
                    DrawProbe.event(14);
                    return true;
                }
            }
            return false;
        }
        return false;
    }
}
