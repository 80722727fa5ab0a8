// Stand-in for the Xposed framework's de.robv.android.xposed.XC_MethodHook (legacy API), which
// cannot be had here. A callback run before and after a hooked method by XposedBridge.call.
package de.robv.android.xposed;

public abstract class XC_MethodHook {
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {}

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {}

    public static final class MethodHookParam {
        public Object thisObject;
        public Object[] args;
        private Object result;
        private Throwable throwable;
        boolean returnEarly;

        public Object getResult() { return result; }

        /** Before the call this skips the original method and returns the value. */
        public void setResult(Object result) {
            this.result = result;
            throwable = null;
            returnEarly = true;
        }

        public Throwable getThrowable() { return throwable; }

        public boolean hasThrowable() { return throwable != null; }

        public void setThrowable(Throwable throwable) {
            this.throwable = throwable;
            result = null;
            returnEarly = true;
        }
    }

    /** Handle of one installed hook. */
    public final class Unhook {
    }
}
