/*
 * A foreground service that runs one capture on a background thread for each START intent and
 * stops it on a STOP intent or on destruction. onStartCommand validates the request and checks
 * that it runs as user 0 with notifications allowed. It then posts the foreground notification and
 * gathers the uids and header before starting the recorder thread. The static status and running
 * fields outlive the service instance, and the worker posts its status changes and the service's
 * teardown to the main thread through the handler. Every path returns START_NOT_STICKY, so the
 * system does not restart an interrupted capture.
 */
package com.garvaro.flexibleesimtransfer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public final class DiagnosticService extends Service {
    static final String START = "record";
    static final String STOP = "stop";
    private static final String CHANNEL = "diagnostics";
    private static final int NOTIFICATION = 1;
    private final Handler main = new Handler(Looper.getMainLooper());
    private DiagnosticRecorder recorder;
    /**
     * A string resource id shown in the notification; volatile so readers on other threads see the
     * latest value.
     */
    static volatile int status = R.string.diagnostics_idle;
    /**
     * Blocks a second capture; set before the worker starts and cleared only in its posted
     * completion or a failed start.
     */
    static volatile boolean running;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // With a recorder, STOP only sets the reason; teardown happens when run returns on the
        // worker.
        if (STOP.equals(intent.getAction())) {
            if (recorder != null) {
                status = R.string.diagnostics_stopping;
                recorder.stop(DiagnosticRecorder.End.STOPPED);
            } else {
                stopSelf(startId);
            }
            return START_NOT_STICKY;
        }
        int seconds = intent.getIntExtra("seconds", 0);
        // A missing seconds extra defaults to 0 and is rejected; unknown actions and a START
        // during a capture are ignored without stopping the service.
        if (!START.equals(intent.getAction()) ||
                !DiagnosticRecorder.validDuration(seconds) || running) {
            return START_NOT_STICKY;
        }
        var manager = getSystemService(NotificationManager.class);
        // uid / 100000 is the Android user id, so only user 0 may record, matching the recorder's
        // owner check.
        if (android.os.Process.myUid() / 100_000 != 0 ||
                !notificationsAllowed(this)) {
            status = R.string.diagnostics_permission;
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        try {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.diagnostics),
                    NotificationManager.IMPORTANCE_LOW));
            status = R.string.diagnostics_starting;
            // Foreground starts before the slower uid and header work.
            startForeground(NOTIFICATION, notification());
            int[] owners = DiagnosticReport.uids(this);
            var settings = (SettingsStore) getApplication();
            String header = DiagnosticReport.header(this, seconds,
                    DiagnosticReport.configuration(settings.ready(),
                            settings.confirmed, settings.confirmedPort,
                            settings.confirmedPreserveSession));
            // elapsedRealtime is monotonic and includes time spent in deep sleep.
            recorder = new DiagnosticRecorder(() ->
                    android.os.SystemClock.elapsedRealtime());
            running = true;
            new Thread(() -> {
                // run blocks this thread for the whole capture.
                var end = recorder.run(DiagnosticReport.file(this),
                        header, seconds, owners, () -> main.post(() -> {
                            // Keeps a pending stop from being overwritten by the recording status.
                            if (status != R.string.diagnostics_stopping) {
                                status = R.string.diagnostics_recording;
                                try {
                                    manager.notify(NOTIFICATION,
                                            notification());
                                } catch (RuntimeException ignored) {
                                    // A notification that cannot be updated ends the capture.
                                    recorder.stop(DiagnosticRecorder.End
                                            .STOPPED);
                                }
                            }
                        }));
                // Each End maps to its own message; STORAGE_FAILED is the final fallthrough.
                main.post(() -> {
                    running = false;
                    status = end == DiagnosticRecorder.End.STOPPED ?
                            R.string.diagnostics_stopped :
                            end == DiagnosticRecorder.End.DURATION_REACHED ?
                                    R.string.diagnostics_expired :
                                    end == DiagnosticRecorder.End.LIMIT_REACHED ?
                                            R.string.diagnostics_full :
                                            end == DiagnosticRecorder.End
                                                    .READER_UNAVAILABLE ?
                                                    R.string.diagnostics_reader_failed :
                                                    end == DiagnosticRecorder.End
                                                            .READ_FAILED ?
                                                            R.string.diagnostics_read_failed :
                                                            R.string.diagnostics_storage_failed;
                    recorder = null;
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf();
                });
            }, "redacted-diagnostics").start();
        } catch (Exception ignored) {
            status = R.string.diagnostics_start_failed;
            running = false;
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /**
     * Rebuilt from the current status each time; tapping opens DiagnosticsActivity, and the action
     * sends STOP to this service.
     */
    private Notification notification() {
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentTitle(getString(R.string.diagnostics))
                .setContentText(getString(status))
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, DiagnosticsActivity.class),
                        PendingIntent.FLAG_IMMUTABLE |
                                PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(new Notification.Action.Builder(null,
                        getString(R.string.diagnostics_stop),
                        PendingIntent.getService(this, 0,
                                new Intent(this, DiagnosticService.class)
                                        .setAction(STOP),
                                PendingIntent.FLAG_IMMUTABLE |
                                        PendingIntent.FLAG_UPDATE_CURRENT)).build())
                .setOngoing(true).setOnlyAlertOnce(true).build();
    }

    @Override
    public void onDestroy() {
        var activeRecorder = recorder;
        if (activeRecorder != null) {
            // Only sets the reason and signals the process; the worker still finishes and posts
            // its completion.
            activeRecorder.stop(DiagnosticRecorder.End.STOPPED);
        }
        super.onDestroy();
    }

    static boolean notificationsAllowed(Context context) {
        var manager = context.getSystemService(NotificationManager.class);
        var channel = manager.getNotificationChannel(CHANNEL);
        // Needs the permission, app-level notifications and a channel that isn't blocked; a
        // channel not yet created counts as allowed.
        return context.checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED &&
                manager.areNotificationsEnabled() && (channel == null ||
                channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
    }
}
