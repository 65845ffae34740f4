// Stand-in for the libxposed API, which no registry here serves: only the members this project calls.
package io.github.libxposed.api;

import android.content.SharedPreferences;

import java.lang.reflect.Executable;

/**
 * Base of a module's entry class. The framework that creates the module hands itself in before
 * the constructor runs, so a module declares no constructor of its own.
 */
public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    private final XposedInterface framework = XposedFramework.creating();

    @Override public HookBuilder hook(Executable target) {
        return framework.hook(target);
    }

    @Override public boolean deoptimize(Executable target) {
        return framework.deoptimize(target);
    }

    @Override public void log(int priority, String tag, String message) {
        framework.log(priority, tag, message);
    }

    @Override public SharedPreferences getRemotePreferences(String group) {
        return framework.getRemotePreferences(group);
    }
}
