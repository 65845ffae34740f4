package com.garvaro.flexibleesimtransfer;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsActivityTest {
    @Test public void opensWithItsPackagedTexts() {
        DiagnosticsActivity activity = Robolectric.setupActivity(DiagnosticsActivity.class);
        View screen = activity.findViewById(android.R.id.content);
        assertEquals(List.of("Diagnostics",
                "Records a redacted log of the module's events on this phone. No EIDs, numbers or "
                        + "messages are recorded.",
                "No recording.", "Start recording", "Stop recording", "Review report",
                "Delete report"), Screens.texts(screen));
        assertEquals(false, Screens.find(screen, "Review report").isEnabled());
    }
}
