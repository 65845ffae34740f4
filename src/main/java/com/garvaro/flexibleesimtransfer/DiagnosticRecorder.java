/*
 * Runs a root shell pipeline that streams diagnostic lines for a set of app uids, parses them and
 * appends accepted events to a journal until a stop reason is set. run drives the whole capture on
 * the caller's thread: it writes the header, arms two timers, launches the process, reads lines
 * and finishes the journal. stop may be called from any thread, and only the first reason is kept
 * through an atomic compare-and-set. Stopping closes the process's stdin, and a task scheduled two
 * seconds later force-kills the process if it is still alive.
 */
package com.garvaro.flexibleesimtransfer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;

final class DiagnosticRecorder {
    /**
     * Abstracts process creation; run only uses the returned Process's streams and lifecycle.
     */
    interface Launcher {
        Process start(String command) throws IOException;
    }

    /**
     * run returns exactly one of these, and when stop was called, the first reason passed to it.
     */
    enum End {
        STOPPED, DURATION_REACHED, LIMIT_REACHED, READER_UNAVAILABLE,
        READ_FAILED, STORAGE_FAILED
    }

    private final Launcher launcher;
    private final LongSupplier clock;
    /**
     * Null while capturing; compare-and-set makes every reason after the first a no-op.
     */
    private final AtomicReference<End> stop = new AtomicReference<>();
    /**
     * Set once the reader's start marker line arrives; the 30-second watchdog and the failure
     * mapping both consult it.
     */
    private volatile boolean ready;
    private volatile Process process;
    /**
     * Published so stop can schedule the forced kill on the executor that run shuts down at the
     * end.
     */
    private volatile java.util.concurrent.ScheduledExecutorService timer;

    DiagnosticRecorder(LongSupplier clock) {
        // stderr is merged into stdout, so reader error text arrives as ordinary lines.
        this(command -> new ProcessBuilder("su", "-c", command)
                .redirectErrorStream(true).start(), clock);
    }

    DiagnosticRecorder(Launcher launcher) {
        // Milliseconds from the monotonic nanoTime, so elapsed values ignore wall-clock changes.
        this(launcher, () -> System.nanoTime() / 1_000_000L);
    }

    DiagnosticRecorder(Launcher launcher, LongSupplier clock) {
        this.launcher = launcher;
        this.clock = clock;
    }

    static boolean validDuration(int seconds) {
        // Inclusive range; 0 and 3601 are rejected.
        return seconds >= 1 && seconds <= 3600;
    }

    static String command(int seconds, int[] owners) throws IOException {
        if (!validDuration(seconds) || owners.length == 0) {
            throw new IllegalArgumentException("Invalid capture scope");
        }
        var uids = new StringBuilder();
        for (int owner : owners) {
            // Android uid is userId * 100000 + appId, so this admits only user 0 apps: 10123
            // passes, while 1010123 (user 10) and system uids below 1000 throw.
            if (owner < 1000 || owner >= 100_000) {
                throw new IllegalArgumentException("Owner-user apps only");
            }
            // Comma-joined, e.g. {10123, 10045} becomes "10123,10045".
            if (uids.length() > 0) {
                uids.append(',');
            }
            uids.append(owner);
        }
        String reader;
        try (var input = DiagnosticRecorder.class
                .getResourceAsStream("/diagnostic-reader.sh")) {
            if (input == null) {
                throw new IOException("Reader unavailable");
            }
            reader = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Each ' becomes '"'"', which closes the single-quoted string, adds a double-quoted quote
        // and reopens it, so the script survives inside the outer sh -c quotes.
        String quoted = reader.replace("'", "'\"'\"'");
        // timeout sends TERM after seconds + 5 (60 becomes 65), beyond run's own duration timer;
        // "recorder" becomes $0 and the uid list $1 for the script.
        return "/system/bin/toybox timeout -s TERM " + (seconds + 5) +
                " /system/bin/sh -c '" + quoted + "' recorder " + uids;
    }

    End run(java.nio.file.Path path, String header, int seconds,
            int[] owners, Runnable onReady) {
        if (!validDuration(seconds)) {
            throw new IllegalArgumentException("Invalid duration");
        }
        long started = clock.getAsLong();
        var end = End.READER_UNAVAILABLE;
        var scheduler = Executors.newSingleThreadScheduledExecutor();
        timer = scheduler;
        try (var journal = new DiagnosticJournal(path)) {
            // A failed header returns before any timer is armed or process started; the finally
            // still shuts the scheduler down.
            if (!journal.append(header, 0)) {
                return End.STORAGE_FAILED;
            }
            // Fires even if the stream goes silent, because the per-line elapsed check runs only
            // when a line arrives.
            scheduler.schedule(() -> stop(End.DURATION_REACHED),
                    seconds, java.util.concurrent.TimeUnit.SECONDS);
            // For durations under 30 s the duration timer fires first and wins the
            // compare-and-set.
            scheduler.schedule(() -> {
                if (!ready) {
                    stop(End.READER_UNAVAILABLE);
                }
            }, 30, java.util.concurrent.TimeUnit.SECONDS);
            var events = new DiagnosticEvents();
            // Counts lines that parse to no event but that DiagnosticEvents.related accepts; only
            // the count reaches the journal.
            long related = 0;
            try {
                if (stop.get() == null) {
                    process = launcher.start(command(seconds, owners));
                }
                if (process != null) {
                    // A stop that landed while the process was starting found process null in
                    // signalStop, so the signal is repeated here.
                    if (stop.get() != null) {
                        signalStop();
                    }
                    try (var output = new BufferedReader(
                            new InputStreamReader(process.getInputStream(),
                                    StandardCharsets.UTF_8))) {
                        // The stop reason is checked after each read, so a stop takes effect at
                        // the next line or at end of stream.
                        for (String line; (line = DiagnosticEvents.readLine(
                                output)) != null && stop.get() == null;) {
                            // E.g. with seconds = 60, the first line received at or after 60000 ms
                            // ends the capture.
                            if (elapsed(started) >= seconds * 1_000L) {
                                stop(End.DURATION_REACHED);
                                break;
                            }
                            // The marker is consumed once; later identical lines fall through to
                            // parsing.
                            if (!ready && line.equals("FET_READER_STARTED")) {
                                ready = true;
                                journal.append("{\"event\":\"reader_started\"}",
                                        elapsed(started));
                                onReady.run();
                            } else {
                                String event = events.parse(line);
                                // A false append ends the capture as LIMIT_REACHED.
                                if (event != null &&
                                        !journal.append(event, elapsed(started))) {
                                    stop(End.LIMIT_REACHED);
                                    break;
                                }
                                if (event == null && DiagnosticEvents.related(line)) {
                                    ++related;
                                }
                            }
                        }
                    }
                }
                // End of stream with no reason set counts as READER_UNAVAILABLE, even after the
                // marker arrived.
                end = stop.get() != null ? stop.get() :
                        End.READER_UNAVAILABLE;
            } catch (IOException | RuntimeException ignored) {
                // An existing reason wins; otherwise the marker decides, which also covers a
                // missing script resource or an out-of-range owner thrown by command.
                end = stop.get() != null ? stop.get() :
                        ready ? End.READ_FAILED : End.READER_UNAVAILABLE;
            } finally {
                signalStop();
            }
            // An exception here or from opening the journal becomes STORAGE_FAILED in the outer
            // catch.
            journal.finish(end, ready, related, elapsed(started));
            return end;
        } catch (IOException | RuntimeException ignored) {
            return End.STORAGE_FAILED;
        } finally {
            // Signal, wait up to 2 s, force-kill if still running, then shutdownNow cancels
            // pending timer tasks.
            signalStop();
            var launched = process;
            if (launched != null) {
                try {
                    if (!launched.waitFor(2, java.util.concurrent.TimeUnit
                            .SECONDS)) {
                        launched.destroyForcibly();
                    }
                } catch (InterruptedException ignored) {
                    launched.destroyForcibly();
                    // Restores the interrupt flag for the caller.
                    Thread.currentThread().interrupt();
                }
            }
            scheduler.shutdownNow();
        }
    }

    void stop(End reason) {
        if (!stop.compareAndSet(null, reason)) {
            return;
        }
        signalStop();
        var scheduler = timer;
        if (scheduler != null && !scheduler.isShutdown()) {
            try {
                // If the executor is already shut down, no kill is scheduled and run's own cleanup
                // waits for the process.
                scheduler.schedule(() -> {
                    var launched = process;
                    if (launched != null && launched.isAlive()) {
                        launched.destroyForcibly();
                    }
                }, 2, java.util.concurrent.TimeUnit.SECONDS);
            } catch (RejectedExecutionException ignored) {
                // The recorder is already in cleanup.
            }
        }
    }

    /**
     * Closing stdin is the stop signal; if close fails, destroy() asks the process to terminate.
     */
    private synchronized void signalStop() {
        var launched = process;
        if (launched == null) {
            return;
        }
        try {
            launched.getOutputStream().close();
        } catch (IOException ignored) {
            launched.destroy();
        }
    }

    private long elapsed(long started) {
        // Clamped so a reading earlier than started never yields a negative offset.
        return Math.max(0, clock.getAsLong() - started);
    }
}
