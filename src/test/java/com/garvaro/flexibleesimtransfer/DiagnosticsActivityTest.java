/*
 * Checks the diagnostics screen on its own. It checks the exact visible texts in screen order and
 * that review starts disabled. It also checks that Start recording first asks for the notification
 * permission and, when that is denied, starts no service and explains why in a dialog.
 */
package com.garvaro.flexibleesimtransfer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsActivityTest {
    @Test public void opensWithItsPackagedTexts() {
        DiagnosticsActivity activity = Robolectric.setupActivity(DiagnosticsActivity.class);
        View screen = activity.findViewById(android.R.id.content);
        // Buttons are TextViews, so their labels appear in this list too. All buttons are listed,
        // even Stop recording, which shows the disabled ones are not hidden.
        assertEquals(List.of("Diagnostics",
                "Records a redacted log of the module's events on this phone. No EIDs, numbers or "
                        + "messages are recorded.",
                "No recording.", "Start recording", "Stop recording", "Review report",
                "Delete report"), Screens.texts(screen));
        assertEquals(false, Screens.find(screen, "Review report").isEnabled());
    }

    @Test public void asksForNotificationsBeforeRecording() {
        DiagnosticsActivity activity = Robolectric.setupActivity(DiagnosticsActivity.class);
        Screens.find(activity.findViewById(android.R.id.content), "Start recording").performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS), List.of(request.requestedPermissions));
        // Feeds back the same request code and permission with a denial, as if the user had
        // refused.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // null means no service start was ever requested.
        assertEquals(null, shadowOf(activity.getApplication()).getNextStartedService());
        AlertDialog refused = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Recording needs notifications allowed and the phone's owner user.",
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
    }
}
