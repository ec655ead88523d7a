package com.solmeto.translation;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.PrintStream;

import io.flutter.embedding.engine.DartSide;

/**
 * The app's start: launches MainActivity under Robolectric, as a launcher would, and plays a short
 * Dart-side session on each plug-in's channels, printing what comes back. Run it with
 * {@code mvn -q test -Dtest=Start} (README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() {
        PrintStream out = System.out;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        DartSide dart = DartSide.of(activity);
        out.println("MainActivity is up; engine plug-ins attached to " + activity.getLocalClassName());
        for (String channel : new String[] {"flutter_auth_sdk"}) {
            out.println(channel + ".getPlatformVersion -> " + dart.invokeMethod(channel, "getPlatformVersion", null));
        }
        shadowOf(Looper.getMainLooper()).idle();
        out.println("-- one-tap login");
        cn.cj.flutter_auth_sdk.AuthSession.play(dart, activity, out);
        out.println("-- speech");
        cn.cj.flutter_yd_sdk.SpeechSession.play(dart, activity, out);
        out.println("-- ads and statistics");
        com.example.flutter_gromore_new.AdsSession.play(dart, activity, out);
        controller.pause().stop().destroy();
        out.println("MainActivity destroyed, engine detached");
    }
}
