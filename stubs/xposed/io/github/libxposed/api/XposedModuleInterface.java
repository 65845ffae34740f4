// Stand-in for the libxposed API, which no registry here serves: only the members this project calls.
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

/** The framework's callbacks into a module. */
public interface XposedModuleInterface {
    /** A package of the module's scope whose class loader is ready in this process. */
    interface PackageReadyParam {
        String getPackageName();

        ApplicationInfo getApplicationInfo();

        ClassLoader getClassLoader();

        boolean isFirstPackage();
    }

    default void onPackageReady(PackageReadyParam param) {
    }
}
