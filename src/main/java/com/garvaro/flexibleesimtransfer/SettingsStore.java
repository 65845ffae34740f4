/*
 * Application that loads and saves the routing selection through the Xposed service's remote
 * preferences. Bind and death callbacks are posted to the main looper, so the shared fields are
 * changed only on the main thread. `save` commits on a single worker thread and posts the outcome
 * back to the main thread. After every state change, the one `changed` listener runs on the main
 * thread. `error` holds a string resource id, where 0 means the last read or write succeeded.
 */
package com.garvaro.flexibleesimtransfer;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SettingsStore extends Application implements XposedServiceHelper.OnServiceListener {
    final Handler main = new Handler(Looper.getMainLooper());
    String confirmed = "", confirmedPort = "";
    boolean confirmedPreserveSession;
    /**
     * Shows disconnected until a service binds.
     */
    int error = R.string.disconnected;
    /**
     * While true, `ready` is false, so a second save is refused until the worker's result has been
     * posted.
     */
    boolean saving;
    Runnable changed;
    private SharedPreferences prefs;
    private XposedService service;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override public void onCreate() {
        super.onCreate();
        XposedServiceHelper.registerListener(this);
    }

    @Override public void onServiceBind(XposedService bound) {
        main.post(() -> {
            service = bound;
            try {
                // Any stored value that fails validation clears `prefs` and sets read_failed, so
                // the UI stays not ready. An empty selection is valid.
                prefs = bound.getRemotePreferences(Selection.PREFS);
                confirmed = prefs.getString(Selection.KEY, "");
                confirmedPort = prefs.getString(Selection.PORT, "");
                confirmedPreserveSession = prefs.getBoolean(
                        Selection.PRESERVE_SESSION, false);
                if (!confirmed.isEmpty() && !Selection.configured(confirmed)) {
                    throw new IllegalStateException();
                }
                Selection.parsePort(confirmedPort);
                error = 0;
            } catch (RuntimeException failure) {
                prefs = null;
                error = R.string.read_failed;
            }
            notifyChanged();
        });
    }

    @Override public void onServiceDied(XposedService dead) {
        main.post(() -> {
            // A death notice for an older service that arrives after a newer bind is ignored.
            if (service != dead) return;
            service = null;
            prefs = null;
            error = R.string.disconnected;
            notifyChanged();
        });
    }

    boolean ready() {
        return prefs != null && !saving;
    }

    void save(String selection, String port, boolean preserveSession,
              Runnable success) {
        // Returns silently when not ready or when a non-empty selection is malformed. An invalid
        // port throws IllegalArgumentException to the caller before any state changes.
        if (!ready()) return;
        if (!selection.isEmpty() && !Selection.configured(selection)) {
            return;
        }
        Selection.parsePort(port);
        // Captures the current preferences so that the later result can be compared with `prefs`
        // after it may have been replaced.
        SharedPreferences target = prefs;
        saving = true;
        notifyChanged();
        worker.execute(() -> {
            boolean saved = false;
            try {
                // `commit` writes synchronously, which is why it runs on the worker. Any runtime
                // exception counts as a failed save.
                saved = target.edit()
                        .putString(Selection.KEY, selection)
                        .putString(Selection.PORT, port)
                        .putBoolean(Selection.PRESERVE_SESSION, preserveSession)
                        .commit();
            } catch (RuntimeException ignored) {}
            boolean committed = saved;
            main.post(() -> {
                saving = false;
                // Ignore the result if the preferences were replaced meanwhile.
                if (prefs == target) {
                    if (committed) {
                        confirmed = selection;
                        confirmedPort = port;
                        confirmedPreserveSession = preserveSession;
                        error = 0;
                        success.run();
                    } else {
                        // After a failed write, `prefs` is dropped, so `ready` stays false until
                        // the service binds again.
                        prefs = null;
                        error = R.string.save_failed;
                    }
                }
                notifyChanged();
            });
        });
    }

    private void notifyChanged() {
        // Reads the field once, so the null check and the call use the same listener.
        Runnable changed = this.changed;
        if (changed != null) changed.run();
    }
}
