// Stand-in for the libxposed service API io.github.libxposed.service.XposedServiceHelper, which
// cannot be had here. The host's part hands in a service with bind(...) and takes it back with
// die(...); a listener registered later still gets the bound service.
package io.github.libxposed.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedServiceHelper {
    private static final List<OnServiceListener> listeners = new CopyOnWriteArrayList<>();
    private static XposedService bound;

    private XposedServiceHelper() {}

    public static synchronized void registerListener(OnServiceListener listener) {
        listeners.add(listener);
        if (bound != null) listener.onServiceBind(bound);
    }

    /** Host side: hands the framework's service to every listener. */
    public static synchronized void bind(XposedService service) {
        bound = service;
        for (OnServiceListener listener : listeners) listener.onServiceBind(service);
    }

    /** Host side: the bound service went away. */
    public static synchronized void die() {
        XposedService service = bound;
        bound = null;
        if (service != null) for (OnServiceListener listener : listeners) listener.onServiceDied(service);
    }

    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);
    }
}
