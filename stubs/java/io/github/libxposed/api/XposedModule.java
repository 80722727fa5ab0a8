// Stand-in for the libxposed framework API io.github.libxposed.api.XposedModule, which cannot be
// had here. The entry named in META-INF/xposed/java_init.list extends it; the hooks it installs
// are recorded, and the host's part runs them around a real call with call(...).
package io.github.libxposed.api;

import android.util.Log;

import java.lang.reflect.Executable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    private static final Map<Executable, List<Hooker>> hooks = new ConcurrentHashMap<>();

    @Override
    public HookBuilder hook(Executable origin) {
        return hooker -> hooks.computeIfAbsent(origin, key -> new CopyOnWriteArrayList<>()).add(hooker);
    }

    @Override
    public void log(int priority, String tag, String message, Throwable error) {
        Log.println(priority, tag, message + (error == null ? "" : "\n" + Log.getStackTraceString(error)));
    }

    /** Host side: runs the hookers recorded for origin, first installed outermost, around original. */
    public static Object call(Executable origin, Object thisObject, Object[] args, Callable<Object> original) throws Throwable {
        return chain(new ArrayList<>(hooks.getOrDefault(origin, List.of())), 0, thisObject, args, original).proceed();
    }

    private static Chain chain(List<Hooker> list, int index, Object thisObject, Object[] args, Callable<Object> original) {
        return new Chain() {
            @Override public Object getThisObject() { return thisObject; }

            @Override public Object getArg(int i) { return args[i]; }

            @Override public Object proceed() throws Throwable {
                return index < list.size()
                        ? list.get(index).intercept(chain(list, index + 1, thisObject, args, original))
                        : original.call();
            }
        };
    }
}
