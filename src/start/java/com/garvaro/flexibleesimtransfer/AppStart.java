package com.garvaro.flexibleesimtransfer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The app's start, under Robolectric as Android: the SettingsStore application from the manifest
 * with the framework stand-in's service bound, the LPA process with the module in it to answer the
 * card scan, and the launcher activity from the manifest. It scans the cards as a user would, prints
 * the screen's visible texts and writes a screenshot to target/main-screen.png.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test public void start() throws Throwable {
        SettingsStore app = (SettingsStore) RuntimeEnvironment.getApplication();
        Phone.install(app);
        Phone.bind(app);
        Phone.start(app, Phone.LPA, Phone.LPA_UID, Phone.hosts(), "vector");
        ResolveInfo launcher = app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0);
        Activity screen = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name)
                .asSubclass(Activity.class)).setup().get();
        View content = screen.findViewById(android.R.id.content);
        Screens.find(content, app.getString(R.string.refresh_cards)).performClick();
        Phone.await(() -> !Screens.texts(content).contains(app.getString(R.string.scanning)));
        Screens.texts(content).forEach(System.out::println);

        View window = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        Path file = Path.of("target", "main-screen.png");
        try (OutputStream output = Files.newOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screenshot: " + file.toAbsolutePath());
    }
}
