// Stand-in for the libxposed service, which no registry here serves: only the members this project
// calls, and bind/die, which the framework stand-in's side uses where the real framework binds.
package io.github.libxposed.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedServiceHelper {
    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);
    }

    private static final List<OnServiceListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static XposedService bound;

    private XposedServiceHelper() {
    }

    /** Listens for the framework; a service already bound is handed over at once. */
    public static synchronized void registerListener(OnServiceListener listener) {
        LISTENERS.add(listener);
        if (bound != null) listener.onServiceBind(bound);
    }

    /** The framework comes up and binds its service to the app. */
    public static synchronized XposedService bind() {
        bound = new XposedService();
        for (OnServiceListener listener : LISTENERS) listener.onServiceBind(bound);
        return bound;
    }

    /** The framework's service goes away. */
    public static synchronized void die() {
        XposedService dead = bound;
        bound = null;
        if (dead != null) for (OnServiceListener listener : LISTENERS) listener.onServiceDied(dead);
    }
}
