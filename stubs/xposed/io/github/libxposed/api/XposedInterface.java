// Stand-in for the libxposed API, which no registry here serves: only the members this project calls.
package io.github.libxposed.api;

import android.content.SharedPreferences;

import java.lang.reflect.Executable;
import java.util.List;

/** What a module may ask of the framework that loaded it. */
public interface XposedInterface {
    /** How the framework treats a throwable that leaves a hooker: the stand-in only passes it on. */
    enum ExceptionMode { PASSTHROUGH }

    /** One call of a hooked executable, as a hooker sees it. */
    interface Chain {
        Object getThisObject();

        List<Object> getArgs();

        Object getArg(int index);

        /** Runs the rest of the chain, then the original, with the current arguments. */
        Object proceed() throws Throwable;

        Object proceed(Object[] args) throws Throwable;

        /** Runs the rest of the chain on another receiver. */
        Object proceedWith(Object thisObject) throws Throwable;
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookBuilder {
        HookBuilder setExceptionMode(ExceptionMode mode);

        void intercept(Hooker hooker);
    }

    HookBuilder hook(Executable target);

    boolean deoptimize(Executable target);

    void log(int priority, String tag, String message);

    SharedPreferences getRemotePreferences(String group);
}
