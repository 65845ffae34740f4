package com.garvaro.flexibleesimtransfer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.function.BooleanSupplier;

/** The phone around the app under test: its other packages, its log and its main thread. */
final class Device {
    static final int LPA_UID = 10_123;
    static final int GMS_UID = 10_124;
    static final int PHONE_UID = 1_001;
    static final Path LOG = Path.of(System.getenv("FET_DEVICE_LOG"));

    static void install(Context context) throws IOException {
        install(context, "com.google.android.euicc", LPA_UID);
        install(context, "com.google.android.gms", GMS_UID);
        install(context, "com.android.phone", PHONE_UID);
        Files.createDirectories(LOG.getParent());
        Files.write(LOG, new byte[0]);
    }

    static void install(Context context, String name, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = uid;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** Appends entries to the device's log, as "UID BRIEF_LINE". */
    static void log(int uid, String... lines) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String line : lines) text.append(uid).append(' ').append(line).append('\n');
        Files.writeString(LOG, text, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
    }

    /** Runs the main thread until the condition holds, for up to 20 seconds. */
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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
