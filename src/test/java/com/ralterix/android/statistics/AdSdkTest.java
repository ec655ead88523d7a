/*
 * Tests the ads SDK core below the plug-in. The areas covered are init and the requests it sends,
 * the diff of device fields, the config cache, the linear-acceleration reader, ad release, the
 * business ID float view and image display. setUp starts the ad server, gives the device an
 * ANDROID_ID and sensors, clears both MMKV stores and marks privacy as agreed, so each test begins
 * like a fresh install with consent. The init helper builds its AdConfig in the test. It counts
 * the BDConvert log line as proof that init's last step has run, and it idles the main looper with
 * short sleeps until that line appears.
 */
package com.ralterix.android.statistics;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralterix.android.statistics.core.Ad;
import com.ralterix.android.statistics.core.AdAutoRelease;
import com.ralterix.android.statistics.core.AdSdk;
import com.ralterix.android.statistics.core.BidFloatManager;
import com.ralterix.android.statistics.core.config.AdConfig;
import com.ralterix.android.statistics.core.config.AdParamsProvider;
import com.ralterix.android.statistics.core.config.AppInfoProvider;
import com.ralterix.android.statistics.core.config.ChannelInfoProvider;
import com.ralterix.android.statistics.core.splash.SplashAdView;
import com.ralterix.android.statistics.repository.localcache.AdConfigCache;
import com.ralterix.android.statistics.repository.localcache.AdLocalCache;
import com.ralterix.android.statistics.repository.model.AdConfigBean;
import com.ralterix.android.sysinfo.SensorDataProvider;
import com.tencent.mmkv.MMKV;
import com.tencent.mmkv.MMKVLogLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Triple;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.flow.StateFlow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {
    private static final String SWITCH = "v5/ad/getAdSwitchV7";
    private static final String BLACK = "v5/ad/oaidOrSerialIdBlackV7";
    private static final String LAUNCH = "v5/report/launch";

    private Application app;
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = AdServer.start();
        // Clearing the server means server.last sees only this test's requests.
        server.clear();
        AdDevice.provide(app, "a1b2c3d4e5f60718");
        // the caches are process-wide: start each test from a fresh install
        MMKV.initialize(app, MMKVLogLevel.LevelError);
        // Two stores are cleared: the default store holds data such as lastDeviceBody, and
        // "adConfig" holds the AdConfigCache properties.
        MMKV.defaultMMKV().clearAll();
        MMKV.mmkvWithID("adConfig").clearAll();
        // the user has agreed to the privacy policy before the ads start
        AdLocalCache.INSTANCE.setPrivacyAgree(true);
    }

    /** AdConfig built as PluginDelegate builds it. */
    private static AdConfig config() {
        // These values and the channel pair make up the front of the "c" field: channel, real
        // channel, version, client and project give "001|001|1.0.3|android|p7|".
        AppInfoProvider appInfo = new AppInfoProvider() {
            public String getVersion() { return "1.0.3"; }
            public String getAppClient() { return "android"; }
            public String getProjectId() { return "p7"; }
        };
        AdParamsProvider params = () -> 30_000L;
        ChannelInfoProvider channel = new ChannelInfoProvider() {
            public String getChannel() { return "001"; }
            public String getRealChannel() { return "001"; }
        };
        // A splash view that does nothing is enough, because init never shows a splash.
        SplashAdView splash = new SplashAdView() {
            public View createContentView(Activity activity) { return new View(activity); }
            public void startProgressAnimation() { }
            public void cancelProgressAnimation() { }
            public ViewGroup findSplashContainer() { return null; }
            public void removeAllViewsInContainer() { }
        };
        // No splash background and an empty key are used here; the false flags and zero times
        // leave the remaining features off.
        return new AdConfig(appInfo, params, null, channel, splash, null, "", "umKey",
                false, false, false, 0L, 0L, 0L, 0L);
    }

    /** Runs AdSdk.init until its BDConvert launch event, the last step; returns what the callback got. */
    private String init() throws InterruptedException {
        ShadowLog.clear();
        AtomicReference<String> oaid = new AtomicReference<>();
        // The callback receives the OAID that init settles on.
        AdSdk.INSTANCE.init(app, config(), o -> {
            oaid.set(o);
            return Unit.INSTANCE;
        });
        // Tries up to 1000 rounds of idle and a 10 ms sleep before giving up.
        for (int i = 0; i < 1000 && ShadowLog.getLogsForTag("BDConvert").isEmpty(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse("init ended", ShadowLog.getLogsForTag("BDConvert").isEmpty());
        return oaid.get();
    }

    @Test
    public void initAnswersOaidLoadsAdSwitchAndReports() throws Exception {
        String oaid = init();

        assertFalse(oaid.isEmpty());
        assertEquals(server.businessId(), AdConfigCache.INSTANCE.getBusinessId());
        // A device that is not on the blacklist is cached as "0", while the stored value is "-1"
        // before any answer.
        assertEquals("0", AdConfigCache.INSTANCE.isBlack());
        Map<String, String> adSwitch = server.last(SWITCH);
        assertEquals(oaid, adSwitch.get("oaid"));
        // The ad switch request must carry all four device field groups.
        for (String field : new String[] {"c", "d", "r", "s"}) {
            assertNotNull(field, adSwitch.get(field));
        }
        assertTrue(adSwitch.get("c").startsWith("001|001|1.0.3|android|p7|"));
        assertEquals(oaid, server.last(LAUNCH).get("oaid"));
        assertNotNull(server.last(LAUNCH).get("c"));
        // the blacklist request follows the ad switch: it sends the changed sensor values' old ones
        assertEquals(adSwitch.get("s"), server.last(BLACK).get("_s"));

        // a new run keeps the caches and does not ask the OAID services again
        AdDevice.provide(app, "ffffeeeeddddcccc");
        server.clear();
        assertEquals(oaid, init());
        assertEquals(server.businessId(), AdConfigCache.INSTANCE.getBusinessId());
        assertEquals(oaid, server.last(SWITCH).get("oaid"));
    }

    @Test
    public void diffSendsOldValuesAtChangedPositionsOfKeysInBoth() throws Exception {
        init();
        Gson gson = new Gson();
        // The previous device body is stored as JSON that maps each field name to a pipe-joined
        // string.
        Map<String, String> last = gson.fromJson(MMKV.defaultMMKV().decodeString("lastDeviceBody"),
                new TypeToken<HashMap<String, String>>() {}.getType());
        // The -1 limit keeps trailing empty fields, so joining the parts back gives the same
        // number of positions.
        String[] d = last.get("d").split("\\|", -1);
        // Position 1 gets a new old value and position 2 an empty one. Both positions differ from
        // the current body.
        d[1] = "old-abi";
        d[2] = "";
        last.put("d", String.join("|", d));
        // A key that exists only in the stored body must not be sent.
        last.put("gone", "x");
        MMKV.defaultMMKV().encode("lastDeviceBody", gson.toJson(last));

        init();

        Map<String, String> sent = server.last(SWITCH);
        // _d carries the old value at each changed position and is empty elsewhere. With five
        // fields it would be "|old-abi|||", and position 2 stays empty because its old value was
        // empty.
        String[] expected = new String[d.length];
        java.util.Arrays.fill(expected, "");
        expected[1] = "old-abi";
        assertEquals(String.join("|", expected), sent.get("_d"));
        // An unchanged oaid sends no _oaid key, and a key missing from the new body sends nothing.
        assertFalse(sent.containsKey("_oaid"));
        assertFalse(sent.containsKey("_gone"));
    }

    @Test
    public void adConfigBeanSaveFillsBlanksAndUpdatesFlows() {
        AdConfigCache cache = AdConfigCache.INSTANCE;
        // Before any save, isBlack reads "-1" and compliantAdInit reads true.
        assertEquals("-1", cache.isBlack());
        assertTrue(cache.getCompliantAdInit());

        // This save sets the black and compliant flags. Its null business ID is stored as an empty
        // string.
        new AdConfigBean("1", "1", "0", null, null).save();

        assertEquals("1", cache.isBlack());
        assertTrue(cache.isCompliant());
        assertFalse(cache.getCompliantAdInit());
        assertEquals("", cache.getBusinessId());
        assertEquals("0", cache.getBlackType());
        // The flows are updated by save: isBlackFlow turns true for "1".
        assertEquals(true, ((StateFlow<?>) cache.isBlackFlow()).getValue());
        // keyed by the property's name
        assertEquals("1", MMKV.mmkvWithID("adConfig").decodeString("isBlack"));

        // A save with null flags does not keep the old values. It puts back "0" and true, and only
        // the business ID changes to "B9".
        new AdConfigBean(null, null, null, "B9", null).save();

        assertEquals("0", cache.isBlack());
        assertTrue(cache.getCompliantAdInit());
        assertEquals("B9", ((StateFlow<?>) cache.getBusinessIdFlow()).getValue());
    }

    @Test
    public void linearAccelerationValuesWithoutTheSensorAreZerosAndACancelledCallStopsListening() throws Exception {
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        // With no linear-acceleration sensor, the reader has nothing to listen to and answers
        // zeros.
        shadowOf(manager).removeSensor(sensor);
        // runBlocking blocks the thread it runs on, so it runs on its own executor thread, and the
        // get below times out after 5 seconds.
        Future<Triple<Float, Float, Float>> values = Executors.newSingleThreadExecutor().submit(() ->
                BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                        (scope, cont) -> SensorDataProvider.INSTANCE.getLinearAccelerationValues(app, 3, cont)));
        assertEquals(new Triple<>(0f, 0f, 0f), values.get(5, TimeUnit.SECONDS));

        shadowOf(manager).addSensor(sensor);
        // The unconfined dispatcher starts the call on this thread, so its listener is registered
        // before the next line checks.
        Deferred<Triple<Float, Float, Float>> waiting = BuildersKt.async(GlobalScope.INSTANCE,
                Dispatchers.getUnconfined(), CoroutineStart.DEFAULT,
                (scope, cont) -> SensorDataProvider.INSTANCE.getLinearAccelerationValues(app, Integer.MAX_VALUE, cont));
        assertEquals(1, shadowOf(manager).getListeners().size());
        waiting.cancel(null);
        // Cancelling the waiting call unregisters its listener.
        assertTrue(shadowOf(manager).getListeners().isEmpty());
    }

    @Test
    public void adsOfANonVipHostAreReleasedWhenItIsDestroyed() {
        // Release depends on vip state, so it is set here.
        AdSdk.INSTANCE.setVip(false);
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        List<String> destroyed = new ArrayList<>();
        // The release is tied to the host, and the callback does nothing.
        AdAutoRelease release = new AdAutoRelease(host.get(), activity -> Unit.INSTANCE);
        release.addAd(new Ad() {
            public String getRequestId() { return "r1"; }
            public View getAdView() { return null; }
            public void destroy() { destroyed.add(getRequestId()); }
        });

        // Destroying the host destroys every ad that was added to the release.
        host.pause().stop().destroy();

        assertEquals(List.of("r1"), destroyed);
    }

    @Test
    public void businessIdFloatsOnEachActivityCreatedBeforeIt() {
        // A blank business ID first, so no float view appears yet.
        new AdConfigBean(null, null, null, null, null).save();
        BidFloatManager floats = new BidFloatManager();
        app.registerActivityLifecycleCallbacks(floats);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // The first activity is destroyed before the ID arrives, so it must not get a float view.
        first.pause().stop().destroy();

        new AdConfigBean(null, null, null, "B9", null).save();
        // Idling lets the collectors of the business ID flow run on the main looper.
        shadowOf(getMainLooper()).idle();

        assertNotNull(second.get().findViewById(R.id.id_bid_float_view));
        assertNull(first.get().findViewById(R.id.id_bid_float_view));
        // Unregistering keeps these callbacks off the app after the test.
        app.unregisterActivityLifecycleCallbacks(floats);
    }

    @Test
    public void aBitmapFlaggedAsGifIsShown() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView view = new ImageView(activity);
        activity.setContentView(view);

        // The true flag marks a plain bitmap as a gif, which must still be shown.
        AdSdk.INSTANCE.getAdImageLoader().displayImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), view, true);

        // Waits up to 300 rounds of idle and a 10 ms sleep for the drawable to arrive.
        for (int i = 0; i < 300 && view.getDrawable() == null; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(view.getDrawable());
    }
}
