/*
 * Drives MainActivity through the service states: disconnected, connected with routing off,
 * connected with unreadable settings, and disconnected again. XposedServiceHelper.die and bind
 * switch the state. The test waits on the screen texts, because the state reaches the screen only
 * after the binding. The EID field is enabled only while the settings can be read.
 */
package com.garvaro.flexibleesimtransfer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import io.github.libxposed.service.RemotePreferences;
import io.github.libxposed.service.XposedServiceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsConnectionTest {
    private static final String DISCONNECTED =
            "The framework is not connected. Enable the module and open the app again.";

    @Test public void showsTheServiceStateAndRefusesMalformedSettings() {
        SettingsStore app = (SettingsStore) RuntimeEnvironment.getApplication();
        // The service is taken down before the activity starts, so the screen opens in the
        // disconnected state.
        XposedServiceHelper.die();
        Phone.install(app);
        View screen = Robolectric.setupActivity(MainActivity.class).findViewById(android.R.id.content);
        assertTrue(Screens.texts(screen).contains(DISCONNECTED));
        assertFalse(Screens.find(screen, "Enter an EID").isEnabled());

        Phone.bind(app);
        Phone.await(() -> Screens.texts(screen).contains(
                "Routing is off: eSIM downloads and transfers go where the phone sends them."));
        assertTrue(Screens.find(screen, "Enter an EID").isEnabled());

        // A KEY value of "cafe" cannot be read as settings, and binding again makes the app read
        // it.
        RemotePreferences.group(Selection.PREFS).edit().putString(Selection.KEY, "cafe").commit();
        XposedServiceHelper.bind();
        Phone.await(() -> Screens.texts(screen).contains("The saved settings could not be read."));
        // Unreadable settings leave the app not ready and keep the EID field disabled.
        assertFalse(app.ready());
        assertFalse(Screens.find(screen, "Enter an EID").isEnabled());

        XposedServiceHelper.die();
        Phone.await(() -> Screens.texts(screen).contains(DISCONNECTED));
    }
}
