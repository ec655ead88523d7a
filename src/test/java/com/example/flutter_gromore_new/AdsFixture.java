package com.example.flutter_gromore_new;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ralterix.android.statistics.AdServer;
import com.ralterix.android.statistics.core.AdSdk;
import com.ralterix.android.statistics.repository.localcache.AdLocalCache;
import com.solmeto.translation.MainActivity;
import com.tencent.mmkv.MMKV;
import com.tencent.mmkv.MMKVLogLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.flutter.embedding.engine.DartSide;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The app started from MainActivity on a fresh install, with the Dart side and the stand-in ad server. */
public abstract class AdsFixture {
    protected final List<ActivityController<?>> opened = new ArrayList<>();
    protected ActivityController<MainActivity> main;
    protected DartSide dart;
    protected AdServer server;

    @Before
    public void startApp() {
        main = open(MainActivity.class, null);
        dart = DartSide.of(main.get());
        server = AdsSession.startServer(main.get());
        server.clear();
        // the SDK's caches live for the whole process: start from a fresh install
        MMKV.initialize(main.get().getApplication(), MMKVLogLevel.LevelError);
        MMKV.defaultMMKV().clearAll();
        MMKV.mmkvWithID("adConfig").clearAll();
        AdLocalCache.INSTANCE.setPrivacyAgree(false);
        AdSdk.INSTANCE.setVip(false);
    }

    /** Activities left started would keep the process in the foreground for the next test. */
    @After
    public void closeActivities() {
        Collections.reverse(opened);
        for (ActivityController<?> controller : opened) {
            if (!controller.get().isDestroyed()) {
                controller.close();
            }
        }
    }

    protected <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller;
    }

    /** Opens the activity the given one started, checking its type. */
    protected <T extends Activity> ActivityController<T> openStarted(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " started, got " + intent);
        }
        return open(type, intent);
    }

    protected Object call(String method, Object args) {
        return dart.invokeMethod(AdsSession.CHANNEL, method, args).result();
    }
}
