/*
 * Tests the diagnostic capture from start to finish. The diagnostics screen starts a recording
 * through a duration list and a replace confirmation, DiagnosticService runs a reader over the
 * device log, and the report file gains one JSON event per line. Each test starts with a freshly
 * installed phone, an empty log, no report and notifications allowed. It then writes log lines
 * under chosen uids and waits for the matching events to reach the report. The tests cover a
 * capture that is stopped, one that runs out its duration, one that hits the size cap and one
 * whose reader is refused, plus a refused start and the review, export and delete flow.
 */
package com.garvaro.flexibleesimtransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticCaptureTest {
    /**
     * Brief logcat prefix carried by every line these tests expect in the report. The text after
     * it is split into key and value, so "blocked: CARD_NOT_FOUND" is recorded as
     * module:blocked=CARD_NOT_FOUND.
     */
    private static final String MODULE = "I/FlexibleEsimTransfer(  321): ";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same report path serves the service, the screen and read(), so every assertion looks at
     * the one file.
     */
    private final Path report = DiagnosticReport.file(app);

    /**
     * The empty log keeps lines from an earlier test from being read. Deleting the report lets
     * read() see only this test's events. The notification grant is needed because
     * refusesToRecordWithoutNotifications shows the service will not record without it.
     */
    @Before public void phone() throws Exception {
        Device.install(app);
        Files.deleteIfExists(report);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test public void recordsFromTheStartButtonUntilStopped() throws Exception {
        Files.writeString(report, "{\"event\":\"capture_start\"}\n");
        DiagnosticsActivity activity = Robolectric.setupActivity(DiagnosticsActivity.class);
        View screen = activity.findViewById(android.R.id.content);
        Screens.find(screen, "Start recording").performClick();
        AlertDialog durations = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        durations.getListView().performItemClick(null, 0, 0);
        durations.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        AlertDialog replace = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(Screens.texts(replace.getWindow().getDecorView()).contains(
                "A new recording replaces the saved report. Continue?"));
        replace.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        // The activity only asks Android to start the service. The test takes that intent and
        // drives the service itself in capture.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(300, start.getIntExtra("seconds", 0));
        ServiceController<DiagnosticService> service = capture(start);

        Device.log(Phone.LPA_UID, MODULE + "blocked: CARD_NOT_FOUND",
                MODULE + "hooks: free text from somewhere", "I/ActivityManager(  77): unrelated");
        // Uid 99_999 is not among the recorded uids, so READY:GMS is absent from the expected
        // events.
        Device.log(99_999, MODULE + "hooks: READY:GMS");
        Device.log(Phone.PHONE_UID, MODULE + "card_session: STARTED");
        // Waits for the last line written before stopping, so the stop cannot cut off the lines
        // logged above.
        Phone.await(() -> read().stream().anyMatch(event -> "card_session".equals(event.optString("key"))));
        Phone.await(() -> Screens.texts(screen).contains("Recording…"));
        Screens.find(screen, "Stop recording").performClick();
        // The stop button starts the service again with a stop intent. Here it is delivered to the
        // same running controller, as start id 2 after the first start.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        Phone.await(() -> Screens.texts(screen).contains("Recording stopped."));

        List<JSONObject> events = read();
        assertEquals("capture_start", events.get(0).getString("event"));
        assertEquals(300, events.get(0).getInt("duration_seconds"));
        // reader_started comes first. The hooks=READY:LPA event is the line that capture() logged,
        // and the events follow in log order.
        assertEquals(List.of("reader_started", "module:hooks=READY:LPA", "module:blocked=CARD_NOT_FOUND",
                "module:card_session=STARTED", "capture_end"), names(events.subList(1, events.size())));
        assertEquals("stopped", events.get(events.size() - 1).getString("reason"));
        assertFalse(Files.readString(report).contains("free text"));
    }

    @Test public void endsByDurationWithTheRelatedLinesCounted() throws Exception {
        capture(record(3));
        // Of these lines, only the module line becomes an event. The EuiccService line from the
        // LPA uid counts as one related unparsed line, and the "Other" tag counts as nothing.
        Device.log(Phone.LPA_UID, MODULE + "inventory_bridge: READY",
                "W/EuiccService(  321): something about a profile", "I/Other(  321): unrelated");
        // No stop is sent: the 3-second duration alone must end the capture.
        Phone.await(() -> !DiagnosticService.running);

        assertEquals(R.string.diagnostics_expired, DiagnosticService.status);
        List<JSONObject> events = read();
        assertEquals(List.of("capture_start", "reader_started", "module:hooks=READY:LPA",
                "module:inventory_bridge=READY", "capture_end"), names(events));
        // Index 4 is capture_end, after capture_start, reader_started and the two module events.
        JSONObject end = events.get(4);
        assertEquals("duration_reached", end.getString("reason"));
        assertEquals(1, end.getInt("related_unparsed_lines"));
    }

    @Test public void endsAsFullAtTheOneMebibyteCap() throws Exception {
        capture(record(60));
        // Enough repeated events to overrun the cap, so the recorder has to stop itself and keep
        // the file within 1_048_576 bytes.
        String[] lines = new String[12_000];
        java.util.Arrays.fill(lines, MODULE + "service: destination_verified");
        Device.log(Phone.LPA_UID, lines);
        Phone.await(() -> !DiagnosticService.running);

        assertEquals(R.string.diagnostics_full, DiagnosticService.status);
        assertTrue(Files.size(report) <= 1_048_576);
        List<JSONObject> events = read();
        assertEquals("limit_reached", events.get(events.size() - 1).getString("reason"));
    }

    @Test public void readerIsUnavailableWhenSuRefusesIt() throws Exception {
        // The recorder's command factory ignores the command and runs a shell that prints a
        // refusal and exits with 1, as a refused su would.
        DiagnosticRecorder recorder = new DiagnosticRecorder(command -> new ProcessBuilder(
                "sh", "-c", "echo 'Permission denied'; exit 1").start());
        // Called directly with a 5-second limit, the real recorded uids and a no-op callback. The
        // report then holds only the start and end events, and the end reports that the reader
        // never started.
        assertEquals(DiagnosticRecorder.End.READER_UNAVAILABLE, recorder.run(report,
                "{\"event\":\"capture_start\"}", 5, DiagnosticReport.uids(app), () -> {}));
        List<JSONObject> events = read();
        assertEquals(List.of("capture_start", "capture_end"), names(events));
        assertFalse(events.get(1).getBoolean("reader_started"));
    }

    @Test public void refusesToRecordWithoutNotifications() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Starting the service directly with the permission denied leaves it not running and sets
        // the permission status.
        Robolectric.buildService(DiagnosticService.class, record(60)).create().startCommand(0, 1);
        assertFalse(DiagnosticService.running);
        assertEquals(R.string.diagnostics_permission, DiagnosticService.status);
    }

    @Test public void reviewsExportsAndDeletesTheReport() throws Exception {
        String saved = "{\"event\":\"capture_start\"}\n{\"event\":\"capture_end\"}\n";
        Files.writeString(report, saved);
        // status is a static field, so it is reset here; otherwise a status left by an earlier
        // test could change what the screen shows for a saved report.
        DiagnosticService.status = R.string.diagnostics_idle;
        DiagnosticsActivity activity = Robolectric.setupActivity(DiagnosticsActivity.class);
        View screen = activity.findViewById(android.R.id.content);
        assertTrue(Screens.texts(screen).contains("A report is saved."));

        Screens.find(screen, "Review report").performClick();
        // The review dialog appears only after the report is read, so the test waits for it
        // instead of idling once.
        Phone.await(() -> ShadowAlertDialog.getLatestDialog() != null
                && ShadowAlertDialog.getLatestDialog().isShowing());
        AlertDialog review = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(Screens.texts(review.getWindow().getDecorView()).contains(saved));
        // The review's positive button opens the system document picker for export, as the action
        // check confirms.
        review.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        Uri document = Uri.parse("content://documents/report.jsonl");
        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        // Collects whatever the activity writes to this uri, so the exported bytes can be compared
        // with the saved file.
        shadowOf(app.getContentResolver()).registerOutputStream(document, exported);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(document));
        // The export is written after the result returns, hence the wait.
        Phone.await(() -> exported.size() > 0);
        assertEquals(saved, exported.toString(StandardCharsets.UTF_8));

        // Deleting needs a confirmation; once it is accepted the file is gone and the screen falls
        // back to "No recording.".
        Screens.find(screen, "Delete report").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        Phone.idle();
        assertFalse(Files.exists(report));
        assertTrue(Screens.texts(screen).contains("No recording."));
    }

    private Intent record(int seconds) {
        return new Intent(app, DiagnosticService.class).setAction(DiagnosticService.START)
                .putExtra("seconds", seconds);
    }

    /** Drives the service that was asked to start, as Android would, until its reader runs. */
    private ServiceController<DiagnosticService> capture(Intent start) throws IOException {
        // Start id 1 matches the stop's id 2 in the first test. The recording status shows the
        // service accepted the start.
        ServiceController<DiagnosticService> service =
                Robolectric.buildService(DiagnosticService.class, start).create().startCommand(0, 1);
        Phone.await(() -> DiagnosticService.status == R.string.diagnostics_recording);
        // The reader's first line may predate the capture; once this one is recorded, the reader
        // follows the log and no later line is missed.
        Device.log(Phone.LPA_UID, MODULE + "hooks: READY:LPA");
        Phone.await(() -> read().stream().anyMatch(event -> "hooks".equals(event.optString("key"))));
        return service;
    }

    /**
     * Parses every report line as one JSON object. Any unreadable line fails the test, so a torn
     * or non-JSON line counts as an error, and an empty file gives an empty list.
     */
    private List<JSONObject> read() {
        List<JSONObject> events = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(report)) events.add(new JSONObject(line));
        } catch (Exception unreadable) {
            throw new AssertionError(unreadable);
        }
        return events;
    }

    /**
     * Reduces each event to "event", or to "event:key=value" when it has a key. For example, a
     * module event with key hooks and value READY:LPA becomes module:hooks=READY:LPA.
     */
    private static List<String> names(List<JSONObject> events) {
        List<String> names = new ArrayList<>();
        for (JSONObject event : events) {
            names.add(event.optString("event") + (event.has("key")
                    ? ":" + event.optString("key") + "=" + event.optString("value") : ""));
        }
        return names;
    }
}
