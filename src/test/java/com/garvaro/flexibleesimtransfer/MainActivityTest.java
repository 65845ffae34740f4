/*
 * Drives the main screen with the phone installed and the module bound. The tests scan cards
 * through the module in the LPA process, choose a card and a port, turn routing off after a
 * confirmation and reject a malformed EID. Results are checked in the RemotePreferences group
 * Selection.PREFS, which the module reads. A GMS process started after the save is checked to put
 * the chosen card first.
 */
package com.garvaro.flexibleesimtransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Button;

import io.github.libxposed.api.XposedFramework;
import io.github.libxposed.service.RemotePreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final SettingsStore app = (SettingsStore) RuntimeEnvironment.getApplication();

    @Before public void phone() {
        Phone.install(app);
        Phone.bind(app);
    }

    @Test public void scansChoosesACardAndPortAndSavesWhatTheModuleRoutesBy() throws Throwable {
        // The scan needs the module running in the LPA. refusesABadEidAndTellsAFailedScan skips
        // this and gets the unavailable message.
        Phone.start(app, Phone.LPA, Phone.LPA_UID, Phone.hosts(), "vector");
        View screen = open();
        Screens.find(screen, "Scan cards").performClick();
        Phone.await(() -> Screens.texts(screen).contains("Cards found: 3"));
        assertTrue(Screens.texts(screen).contains("removable, EID ending 0722"));
        List<Button> routes = new ArrayList<>();
        for (Button button : Screens.all(screen, Button.class)) {
            if ("Route here".contentEquals(button.getText())) routes.add(button);
        }
        // The second "Route here" button belongs to Card 7, the removable card whose EID is saved
        // below.
        routes.get(1).performClick();
        AlertDialog ports = latest();
        // List item 1 picks port 1, as the confirmation text shows.
        ports.getListView().performItemClick(null, 1, 1);
        Phone.idle();
        assertEquals("Route eSIM downloads and transfers to Card 7, slot 1, port 1? Restart the "
                + "phone to apply the change.", message(latest()));
        positive(latest());
        Phone.await(() -> Screens.texts(screen).contains(
                "Routing to Card 7, slot 1. Port: 1. Preserve card session: off."));

        // The saved key is the fingerprint of the EID, not the EID itself.
        assertEquals(Selection.fingerprint(Phone.REMOVABLE_EID),
                RemotePreferences.group(Selection.PREFS).getString(Selection.KEY, null));
        XposedFramework gms = Phone.start(app, Phone.GMS, Phone.GMS_UID, Phone.hosts(), "vector");
        // After the save, the GMS process orders card 7 first.
        assertEquals(7, (int) Phone.cardOrder(gms, app).get(0));
    }

    @Test public void turnsRoutingOffAfterAConfirmation() {
        Phone.save(app, Phone.BUILT_IN_EID, "0", true);
        View screen = open();
        Screens.find(screen, "Turn routing off").performClick();
        assertEquals("Turn routing off? Restart the phone to apply the change.", message(latest()));
        positive(latest());
        Phone.await(() -> Screens.texts(screen).contains(
                "Routing is off: eSIM downloads and transfers go where the phone sends them."));
        // Turning routing off empties the key and the port but keeps the preserve-session flag as
        // it was saved.
        assertEquals(Map.of(Selection.KEY, "", Selection.PORT, "",
                Selection.PRESERVE_SESSION, true), RemotePreferences.group(Selection.PREFS).getAll());
    }

    @Test public void refusesABadEidAndTellsAFailedScan() {
        View screen = open();
        Screens.find(screen, "Scan cards").performClick();
        Phone.await(() -> Screens.texts(screen).contains("The card scan is unavailable. Check "
                + "that the module is active for the SIM manager."));
        Screens.find(screen, "Enter an EID").performClick();
        AlertDialog entry = latest();
        // 32 zeros has the right length but is all zero, so it is refused and nothing is saved.
        Screens.all(entry.getWindow().getDecorView(), EditText.class).get(0).setText("0".repeat(32));
        positive(entry);
        assertEquals("An EID is exactly 32 digits and not all zero.", message(latest()));
        assertTrue(RemotePreferences.group(Selection.PREFS).getAll().isEmpty());
    }

    private View open() {
        return Robolectric.setupActivity(MainActivity.class).findViewById(android.R.id.content);
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Idling after the click lets the resulting dialog or screen update appear before the next
     * check.
     */
    private static void positive(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
    }
}
