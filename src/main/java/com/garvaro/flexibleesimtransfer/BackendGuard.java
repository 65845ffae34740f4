package com.garvaro.flexibleesimtransfer;

/**
 * Records which framework backend loaded the module in this process. Routing is blocked before any
 * backend entered, and once two different backends entered, since both would hook the same calls.
 */
final class BackendGuard {
    private static String backend;
    private static boolean conflict;

    static synchronized void enter(String name) {
        if (backend == null) backend = name;
        else if (!backend.equals(name)) conflict = true;
    }

    static synchronized void check() {
        if (conflict) throw new Selection.Blocked("BACKEND_CONFLICT");
        if (backend == null) throw new Selection.Blocked("BACKEND_UNAVAILABLE");
    }

    private BackendGuard() {}
}
