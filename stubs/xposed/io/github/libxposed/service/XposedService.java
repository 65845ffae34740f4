// Stand-in for the libxposed service, which no registry here serves: only the members this project calls.
package io.github.libxposed.service;

import android.content.SharedPreferences;

/** The framework's service as an app that configures a module binds it. */
public final class XposedService {
    public SharedPreferences getRemotePreferences(String group) {
        return RemotePreferences.group(group);
    }
}
