/*
 * Tests the rules and error paths the ads jobs rest on, each with only the setup it needs on the
 * fixture's main activity, dart and server. Some tests act from the Dart side through AdsSession,
 * and others call the SDK's work flow, sensors or string extension directly. Results are read from
 * AdLocalCache, the work-flow channel, the intents the activities started, or plain return values.
 * Privacy is left unset where the test is about waiting for it, and it is set up front where it
 * would only get in the way.
 */
package com.example.flutter_gromore_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;

import com.example.flutter_gromore_new.extension.StringExtKt;
import com.example.flutter_gromore_new.page.splash.AdSplashActivity;
import com.ralterix.android.statistics.R;
import com.ralterix.android.statistics.core.PrivacyDialogBlockChain;
import com.ralterix.android.statistics.core.VipDialogBlockChain;
import com.ralterix.android.statistics.repository.localcache.AdLocalCache;
import com.ralterix.android.statistics.workflow.WorkFlows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;

/** The rules and error paths the ads jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AdsRulesTest extends AdsFixture {

    @Test
    public void getOAIdWithoutAnOaidAnswersAFailure() {
        // Without an ANDROID_ID, the device has nothing to derive an OAID from.
        Settings.Secure.putString(main.get().getContentResolver(), Settings.Secure.ANDROID_ID, null);

        List<?> reply = (List<?>) AdsSession.getOAId(dart).result();

        // Only the error's class name and message are checked, and the entries after them are left
        // alone.
        assertEquals(List.of("Exception", "java.lang.Exception: Failed to get OAID"), reply.subList(0, 2));
    }

    @Test
    public void deniedPrivacyIsAskedAgainAsASecondConfirmThenTheFlowGoesOn() {
        List<String> shown = new ArrayList<>();
        // The callback plays the user's part, so the whole chain of dialogs runs synchronously
        // inside startMainFlow.
        WorkFlows.INSTANCE.startMainFlow(main.get(), new WorkFlows.MainFlowCallback() {
            @Override
            public void showPrivacyDialog(PrivacyDialogBlockChain chain, boolean isSecondConfirm) {
                shown.add(isSecondConfirm ? "confirm" : "privacy");
                if (isSecondConfirm) {
                    // Accepting the second confirm records privacy as agreed and lets the flow go
                    // on to the VIP dialog.
                    chain.onAccept(() -> kotlin.Unit.INSTANCE);
                } else {
                    // Denying the first dialog does not end the flow. It brings the privacy
                    // question back as a second confirm.
                    chain.onDenied(1);
                }
            }

            @Override
            public void showVipDialog(VipDialogBlockChain chain) {
                shown.add("vip");
                // Denying the VIP dialog is the last step, so nothing more is asked.
                chain.onDenied();
            }
        });

        assertEquals(List.of("privacy", "confirm", "vip"), shown);
        assertTrue(AdLocalCache.INSTANCE.isPrivacyAgree());
    }

    @Test
    public void splashBeforePrivacyWaitsUntilTheUserComesBack() {
        AdsSession.initAd(dart, AdsSession.initArgs());
        List<Object> flow = dart.listen(AdsSession.WORK_FLOW, null);

        call("showSplashAd", null);
        ActivityController<AdSplashActivity> splash = openStarted(main.get(), AdSplashActivity.class);
        AdsSession.idle();
        // Before privacy is agreed, the splash loads no ad and emits no work-flow event.
        assertEquals(List.of(), flow);

        // the Dart side showed its privacy page over the splash and the user agreed
        splash.pause().resume();
        AdsSession.waitFor(() -> AdsSession.imagesShown(splash.get()) == 3);
        assertTrue(AdLocalCache.INSTANCE.isPrivacyAgree());
        splash.get().findViewById(R.id.tv_skip).performClick();
        assertEquals(List.of("startHome"), flow);
    }

    @Test
    public void onlyAShakeAboveTheTriggerAndAngleOpensTheSplashTarget() {
        // The server's random splash answer asks for a shake trigger.
        server.answer("v5/app/ad/randomAdSplash", "is_shake", "1");
        AdLocalCache.INSTANCE.setPrivacyAgree(true);
        AdsSession.initAd(dart, AdsSession.initArgs());
        ActivityController<AdSplashActivity> splash = AdsSession.showSplashAd(dart, main.get());
        opened.add(splash);

        // the server's trigger is 15 m/s² and its angle 30°: a device at rest, then a flat jolt
        accelerate(0f, 9.8f, 0f);
        // A jolt of 20 along x alone is larger than 15 but does not open the target. The reading
        // (5, 15, 3) is about 16.1 in size and does.
        accelerate(20f, 0f, 0f);
        assertFalse(splash.get().isFinishing());
        accelerate(5f, 15f, 3f);
        assertTrue(splash.get().isFinishing());
        assertEquals("https://ads.example/landing", shadowOf(splash.get()).getNextStartedActivity().getDataString());
    }

    private void accelerate(float x, float y, float z) {
        // The same SensorManager serves the splash, so readings sent here reach the listeners it
        // registered.
        SensorManager sensors = (SensorManager) main.get().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // One reading goes to every listener of the accelerometer, with a fresh timestamp each
        // time.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {x, y, z}).setTimestamp(System.nanoTime()).build(), accelerometer);
    }

    @Test
    public void hotSplashNeedsAdsAndNoColdSplashOnTop() {
        AdLocalCache.INSTANCE.setPrivacyAgree(true);
        AdsSession.initAd(dart, AdsSession.initArgs());
        // Setting the show time to zero puts the last splash far in the past, so only the rules
        // checked here can stop a hot splash.
        AdLocalCache.INSTANCE.setSplashAdShowTime(0);

        // A member sees no ads, so coming back to the app starts nothing.
        call("setIsMember", Map.of("isMember", "1"));
        main.pause().stop().restart().resume();
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        call("setIsMember", Map.of("isMember", "0"));
        call("showSplashAd", null);
        ActivityController<AdSplashActivity> splash = openStarted(main.get(), AdSplashActivity.class);
        // The main activity goes to the background under the cold splash. When the splash comes
        // back, no hot splash starts from main either.
        main.pause().stop();
        splash.pause().stop().restart().resume();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void timestampsFromMillisOrDateTextElseZero() {
        // A string of digits is read as milliseconds as it stands.
        assertEquals(1765000000123L, StringExtKt.toTimestamp("1765000000123"));
        assertEquals(0L, StringExtKt.toTimestamp(null));
        // Both null and text that is neither digits nor a date give 0.
        assertEquals(0L, StringExtKt.toTimestamp("soon"));
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(2025, 11, 6, 8, 30, 15);
        // Calendar months count from zero, so 11 matches the 12 in the text. The fraction
        // ".250123" adds 250 ms, so digits past the third are dropped.
        assertEquals(c.getTimeInMillis() + 250, StringExtKt.toTimestamp("2025-12-06 08:30:15.250123"));
    }
}
