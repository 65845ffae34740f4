package com.garvaro.flexibleesimtransfer;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/** The phone's log, which the device stand-in's logcat serves. */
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

    private Device() {}
}
