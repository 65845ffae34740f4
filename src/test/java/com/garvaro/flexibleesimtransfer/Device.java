package com.garvaro.flexibleesimtransfer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The phone around the app under test: its log and its main thread. */
final class Device {
    static final Path LOG = Path.of(System.getenv("FET_DEVICE_LOG"));

    /** The phone's packages and cards, and an empty log. */
    static void install(Context context) throws IOException {
        Phone.install(context);
        Files.createDirectories(LOG.getParent());
        Files.write(LOG, new byte[0]);
    }

    /** Appends entries to the device's log, as "UID BRIEF_LINE". */
    static void log(int uid, String... lines) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String line : lines) text.append(uid).append(' ').append(line).append('\n');
        Files.writeString(LOG, text, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
    }

    /**
     * Runs the main thread until the condition holds, for up to 20 seconds, with the main thread's
     * clock kept at the pace of the real one.
     */
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
    }

    private Device() {}
}
