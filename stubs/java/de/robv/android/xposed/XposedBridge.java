// Stand-in for the Xposed framework's de.robv.android.xposed.XposedBridge (legacy API), which
// cannot be had here. It records the hooks a module installs; the host's part runs them around a
// real call with call(...).
package de.robv.android.xposed;

import android.util.Log;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> hooks = new ConcurrentHashMap<>();

    private XposedBridge() {}

    public static void log(String text) { Log.i("Xposed", text); }

    public static void log(Throwable error) { Log.e("Xposed", Log.getStackTraceString(error)); }

    public static XC_MethodHook.Unhook hookMethod(Member method, XC_MethodHook callback) {
        hooks.computeIfAbsent(method, key -> new CopyOnWriteArrayList<>()).add(callback);
        return callback.new Unhook();
    }

    /** Hooks every method of that name declared by the class itself. */
    public static Set<XC_MethodHook.Unhook> hookAllMethods(Class<?> type, String name, XC_MethodHook callback) {
        Set<XC_MethodHook.Unhook> result = new HashSet<>();
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name)) result.add(hookMethod(method, callback));
        }
        return result;
    }

    /**
     * Host side: runs the hooks recorded for the method around original, the real call, the way
     * the framework does (before hooks in order, after hooks in reverse order).
     */
    public static Object call(Member method, Object thisObject, Object[] args, Callable<Object> original) throws Exception {
        List<XC_MethodHook> list = new ArrayList<>(hooks.getOrDefault(method, List.of()));
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.thisObject = thisObject;
        param.args = args;
        int ran = 0;
        for (; ran < list.size(); ran++) {
            try { list.get(ran).beforeHookedMethod(param); }
            catch (Throwable error) { log(error); }
            if (param.returnEarly) { ran++; break; }
        }
        if (!param.returnEarly) {
            try { param.setResult(original.call()); }
            catch (Throwable error) { param.setThrowable(error); }
        }
        for (int i = ran - 1; i >= 0; i--) {
            try { list.get(i).afterHookedMethod(param); }
            catch (Throwable error) { log(error); }
        }
        if (param.getThrowable() instanceof Error) throw (Error) param.getThrowable();
        if (param.hasThrowable()) throw (Exception) param.getThrowable();
        return param.getResult();
    }
}
