// Stand-in for the libxposed framework API io.github.libxposed.api.XposedInterface, which cannot
// be had here: hook(...).intercept(...) records a Hooker in XposedModule's table.
package io.github.libxposed.api;

import java.lang.reflect.Executable;

public interface XposedInterface {
    HookBuilder hook(Executable origin);

    void log(int priority, String tag, String message, Throwable error);

    interface HookBuilder {
        void intercept(Hooker hooker);
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    /** The call being intercepted; proceed() runs the next hooker or the original. */
    interface Chain {
        Object getThisObject();

        Object getArg(int index);

        Object proceed() throws Throwable;
    }
}
