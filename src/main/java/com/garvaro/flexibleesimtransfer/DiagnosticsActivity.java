/*
 * Lets the user record a diagnostic report for a chosen duration through DiagnosticService, then
 * review, export or delete the saved report file. The service's running flag and status are static
 * fields, so a runnable re-renders the screen every 500 ms while the activity is resumed. File
 * reads and writes run on one background executor and post their results back to the main handler.
 * The busy flag and the report bytes held for export link the review dialog, the document picker
 * result and configuration changes.
 */
package com.garvaro.flexibleesimtransfer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DiagnosticsActivity extends Activity {
    /**
     * Request codes, used to match picker and permission results to the request that started them.
     */
    private static final int EXPORT = 1;
    private static final int NOTIFICATIONS = 2;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Polls the service's static state, because nothing else tells this screen when recording
     * starts, stops or changes status.
     */
    private final Runnable update = new Runnable() {
        @Override public void run() {
            render();
            main.postDelayed(this, 500);
        }
    };
    private TextView status;
    private Button start;
    private Button stop;
    private Button review;
    private Button delete;
    private AlertDialog dialog;
    /**
     * True while a read or export runs on the worker; it disables start, review and delete so two
     * file operations never overlap.
     */
    private boolean busy;
    /**
     * Holds the bytes shown in the review dialog from the export click until the picker returns,
     * so the exported file matches what was reviewed even if the report changes meanwhile.
     */
    private byte[] exportSnapshot;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        Object retained = getLastNonConfigurationInstance();
        // Restores a snapshot kept through a configuration change by
        // onRetainNonConfigurationInstance; after the process is recreated it is null and export
        // reports failure.
        if (retained instanceof byte[]) exportSnapshot = (byte[]) retained;
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        // Pads the scroll view by the system bar and display cutout insets, so content is not
        // drawn under them.
        scroll.setOnApplyWindowInsetsListener((view, value) -> {
            Insets insets = value.getInsets(WindowInsets.Type.systemBars()
                | WindowInsets.Type.displayCutout());
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return value;
        });
        scroll.addView(root);
        text(root, R.string.diagnostics).setTextSize(24);
        text(root, R.string.diagnostics_explanation);
        status = text(root, R.string.diagnostics_idle);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        start = button(root, R.string.diagnostics_start, this::chooseDuration);
        stop = button(root, R.string.diagnostics_stop,
            () -> startService(new Intent(this, DiagnosticService.class).setAction("stop")));
        review = button(root, R.string.diagnostics_review, this::review);
        delete = button(root, R.string.diagnostics_delete, () -> dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.diagnostics_delete)
            .setMessage(R.string.diagnostics_delete_confirm)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.diagnostics_delete, (value, item) -> {
                // Checked again at click time because recording may have started while the
                // confirmation dialog was open.
                if (DiagnosticService.running) return;
                try {
                    Files.deleteIfExists(DiagnosticReport.file(this));
                    // Resets the status so that, with the file gone, render shows the idle text
                    // rather than an earlier result.
                    DiagnosticService.status = R.string.diagnostics_idle;
                } catch (IOException failure) {
                    message(R.string.diagnostics_storage_failed);
                }
                render();
            }).show());
        setContentView(scroll);
    }

    private void chooseDuration() {
        if (DiagnosticService.running) return;
        // When the permission is missing, the user is prompted and must tap start again after
        // granting, since the permission result only shows a message.
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                NOTIFICATIONS);
            return;
        }
        // Dividing the uid by Android's per-user range gives the user id: uid 10123 gives 0, the
        // primary user, while 1010123 gives 10.
        boolean primaryUser = Process.myUid() / 100000 == 0;
        if (!primaryUser || !DiagnosticService.notificationsAllowed(this)) {
            message(R.string.diagnostics_permission);
            return;
        }
        // Durations are in seconds; 300 / 60 gives the count 5 for the plural label.
        int[] durations = new int[] {5 * 60, 15 * 60, 30 * 60, 60 * 60};
        String[] labels = new String[durations.length];
        for (int index = 0; index < durations.length; ++index) {
            labels[index] = getResources().getQuantityString(R.plurals.diagnostics_minutes,
                durations[index] / 60, durations[index] / 60);
        }
        // Array so the click lambda can update it; -1 means nothing chosen yet.
        int[] selected = new int[] {-1};
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.diagnostics_duration)
            .setSingleChoiceItems(labels, -1, (value, choice) -> {
                selected[0] = choice;
                ((AlertDialog) value).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            })
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.diagnostics_start,
                (value, choice) -> confirmStart(durations[selected[0]]))
            .create();
        dialog.show();
        // Disabled after show() because the button does not exist before it; it stays off until a
        // choice is made, so durations is never indexed with -1.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    private void confirmStart(int seconds) {
        // An existing report is replaced only after confirmation; record then deletes it before
        // the service starts.
        if (Files.exists(DiagnosticReport.file(this))) {
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.diagnostics_replace)
                .setMessage(R.string.diagnostics_replace_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.diagnostics_replace, (value, choice) -> record(seconds, true))
                .show();
            return;
        }
        record(seconds, false);
    }

    private void record(int seconds, boolean replace) {
        if (DiagnosticService.running) return;
        try {
            if (replace) Files.deleteIfExists(DiagnosticReport.file(this));
            // A failure to start the foreground service throws a runtime exception, which is
            // turned into a message here.
            startForegroundService(new Intent(this, DiagnosticService.class)
                .setAction("record")
                .putExtra("seconds", seconds));
        } catch (IOException | RuntimeException failure) {
            message(R.string.diagnostics_start_failed);
        }
        render();
    }

    private void review() {
        // Reading is refused while recording or while another file operation runs.
        if (DiagnosticService.running || busy) return;
        busy = true;
        render();
        worker.execute(() -> {
            try {
                Path path = DiagnosticReport.file(this);
                // Caps the read at 1 MiB (1048576 bytes) before loading the whole file into
                // memory; a missing file also throws here and shows the storage message.
                if (Files.size(path) > 1024 * 1024) throw new IOException("Report too large");
                byte[] bytes = Files.readAllBytes(path);
                main.post(() -> {
                    // Cleared before the finishing check so the flag is reset even when no dialog
                    // can be shown.
                    busy = false;
                    if (isFinishing() || isDestroyed()) return;
                    TextView value = new TextView(this);
                    value.setText(new String(bytes, StandardCharsets.UTF_8));
                    value.setTextIsSelectable(true);
                    ScrollView scroll = new ScrollView(this);
                    scroll.addView(value);
                    dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.diagnostics_review)
                        .setView(scroll)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.diagnostics_export, (item, choice) -> {
                            exportSnapshot = bytes;
                            try {
                                // The snapshot is set before launching the picker; if no app can
                                // handle the request it is cleared again.
                                startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                    .addCategory(Intent.CATEGORY_OPENABLE)
                                    .setType("application/x-ndjson")
                                    .putExtra(Intent.EXTRA_TITLE, "flexible-esim-diagnostics.jsonl"),
                                    EXPORT);
                            } catch (RuntimeException failure) {
                                exportSnapshot = null;
                                message(R.string.diagnostics_export_failed);
                            }
                        })
                        .show();
                    render();
                });
            } catch (IOException | RuntimeException failure) {
                main.post(() -> {
                    busy = false;
                    message(R.string.diagnostics_storage_failed);
                    render();
                });
            }
        });
    }

    @Override protected void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);
        if (requestCode != EXPORT) return;
        // The snapshot is taken and cleared first, so it is used once and released even when the
        // picker was cancelled.
        byte[] snapshot = exportSnapshot;
        exportSnapshot = null;
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        if (snapshot == null) {
            message(R.string.diagnostics_export_failed);
            return;
        }
        Uri target = data.getData();
        busy = true;
        render();
        worker.execute(() -> {
            // Defaults to success; any write failure replaces it, and the final value is copied to
            // an effectively final local for the posted lambda.
            int message = R.string.diagnostics_exported;
            try (OutputStream stream = getContentResolver().openOutputStream(target, "w")) {
                if (stream == null) throw new IOException("Output unavailable");
                stream.write(snapshot);
            } catch (IOException | RuntimeException failure) {
                message = R.string.diagnostics_export_failed;
            }
            int shown = message;
            main.post(() -> {
                busy = false;
                message(shown);
                render();
            });
        });
    }

    @Override public Object onRetainNonConfigurationInstance() {
        return exportSnapshot;
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        // Only reports the outcome; starting still needs another tap on start.
        if (requestCode == NOTIFICATIONS) {
            message(grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED
                ? R.string.diagnostics_permission_granted : R.string.diagnostics_permission);
        }
    }

    private void render() {
        boolean active = DiagnosticService.running;
        boolean saved = Files.exists(DiagnosticReport.file(this));
        // Shows the service status unless nothing is recording, a report exists and the status is
        // idle, which shows the saved text instead. Example: not running, file present, status
        // idle gives saved; after delete, file absent gives idle.
        status.setText(active || !saved || DiagnosticService.status != R.string.diagnostics_idle
            ? DiagnosticService.status : R.string.diagnostics_saved);
        start.setEnabled(!active && !busy);
        stop.setEnabled(active);
        review.setEnabled(saved && !active && !busy);
        delete.setEnabled(saved && !active && !busy);
    }

    private void message(int text) {
        // Skipped while finishing or destroyed, because a dialog cannot be shown on a dying
        // window; results posted late from the worker reach this check.
        if (isFinishing() || isDestroyed()) return;
        // Stored in dialog so onDestroy can dismiss it.
        dialog = new AlertDialog.Builder(this).setMessage(text)
            .setPositiveButton(android.R.string.ok, null).show();
    }

    private TextView text(LinearLayout root, int id) {
        TextView value = new TextView(this);
        value.setText(id);
        value.setTextSize(16);
        value.setPadding(0, 0, 0, 20);
        root.addView(value);
        return value;
    }

    private Button button(LinearLayout root, int id, Runnable action) {
        Button value = new Button(this);
        value.setText(id);
        value.setOnClickListener(item -> action.run());
        root.addView(value);
        return value;
    }

    @Override protected void onResume() {
        super.onResume();
        // Renders at once and then schedules itself every 500 ms until onPause removes it.
        update.run();
    }

    @Override protected void onPause() {
        main.removeCallbacks(update);
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Dismisses the last shown dialog so it does not outlive the window; shutdown lets queued
        // worker tasks finish but accepts no new ones.
        if (dialog != null) dialog.dismiss();
        worker.shutdown();
        super.onDestroy();
    }
}
