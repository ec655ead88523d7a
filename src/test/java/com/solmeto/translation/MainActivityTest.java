/*
 * Builds MainActivity through Robolectric's setup, checks its engine against the activity and the
 * three plug-in classes, then destroys the activity and checks that a call on the flutter_auth_sdk
 * channel is no longer answered by a handler.
 */
package com.solmeto.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.flutter_gromore_new.FlutterGromoreNewPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.cj.flutter_auth_sdk.FlutterAuthSdkPlugin;
import cn.cj.flutter_yd_sdk.FlutterYdSdkPlugin;
import io.flutter.embedding.engine.DartSide;
import io.flutter.embedding.engine.FlutterEngine;

/** The app starts, its engine registers the three plug-ins and attaches the activity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithTheEngineAndItsPluginsAndDetachesThemWhenDestroyed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        FlutterEngine engine = controller.get().getFlutterEngine();
        assertEquals(controller.get(), engine.getActivity());
        assertTrue(engine.getPlugins().has(FlutterAuthSdkPlugin.class));
        assertTrue(engine.getPlugins().has(FlutterYdSdkPlugin.class));
        assertTrue(engine.getPlugins().has(FlutterGromoreNewPlugin.class));
        // Made while the engine is still attached, so the same engine can still be probed after
        // the activity is destroyed.
        DartSide dart = new DartSide(engine);
        controller.destroy();
        // Not implemented after destroy shows the channel's handler was taken away when the engine
        // detached.
        assertTrue(dart.invokeMethod("flutter_auth_sdk", "getPlatformVersion", null).isNotImplemented());
    }
}
