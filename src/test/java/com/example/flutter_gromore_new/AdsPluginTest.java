/*
 * Drives the ads plug-in end to end under Robolectric, acting from the Dart side. Each test sends
 * method calls and messages through the fixture's dart, listens on the event channels, and checks
 * what reached the ad server, the local cache, the started activities and the views. The tests
 * share the fixture's main activity, dart, server and opened list with the process-wide AdSdk and
 * AdLocalCache singletons. Most tests therefore run AdsSession.initAd first, and they set the
 * privacy flag before a splash is expected to show. Replies and ad loads finish off the test
 * thread, so the AdsSession helpers idle the main looper and wait before anything is checked.
 */
package com.example.flutter_gromore_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.example.flutter_gromore_new.page.splash.AdSplashActivity;
import com.example.flutter_gromore_new.page.splash.BaseSplashActivity;
import com.ralterix.android.statistics.R;
import com.ralterix.android.statistics.core.AdSdk;
import com.ralterix.android.statistics.core.splash.FakeSplashActivity;
import com.ralterix.android.statistics.core.splash.HotSplashAdLauncherActivity;
import com.ralterix.android.statistics.repository.localcache.AdLocalCache;

import java.util.List;
import java.util.Map;

import io.flutter.plugin.platform.PlatformView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The ads plug-in's calls, messages, events and views, from the app's start, with the Dart side and the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class AdsPluginTest extends AdsFixture {

    @Test
    public void g1GetOAIdAnswersTheOaid() {
        // The getOAId reply is a list. A one-element list carries the answer, while the failure
        // case in AdsRulesTest puts an error name and message at its front.
        List<?> reply = (List<?>) AdsSession.getOAId(dart).result();

        assertEquals(1, reply.size());
        // initAd answers an OAID too, so the two entry points must agree on one value.
        assertEquals(AdsSession.initAd(dart, AdsSession.initArgs()), reply.get(0));
    }

    @Test
    public void g2InitAdAnswersTheOaidAndTheAdSwitchLands() {
        // initAd returns only after its reply has arrived and the BDConvert log line shows that
        // the rest of init has run, so the server's records below are complete.
        Object oaid = AdsSession.initAd(dart, AdsSession.initArgs());

        assertFalse(((String) oaid).isEmpty());
        // The ad switch request and the launch report both carry the OAID that initAd handed back.
        assertEquals(oaid, server.last("v5/ad/getAdSwitchV7").get("oaid"));
        assertEquals(oaid, server.last("v5/report/launch").get("oaid"));
        // The business ID comes from the server's answer and can be read through the method
        // channel once init has finished.
        assertEquals(server.businessId(), call("getBusinessId", null));
    }

    @Test
    public void g3QueriesAndMembership() {
        Object oaid = AdsSession.initAd(dart, AdsSession.initArgs());

        assertEquals(server.businessId(), call("getBusinessId", null));
        assertEquals(oaid, call("getOAID", null));
        // This device is not on the blacklist, so isShowAd answers false.
        assertEquals(false, call("isShowAd", null));
        assertEquals("V7", call("getApiVersion", null));
        // setIsMember takes the flag as the text "1" or "0", not as a boolean, and answers true in
        // both cases. The effect shows only through AdSdk's vip state.
        assertEquals(true, call("setIsMember", Map.of("isMember", "1")));
        assertTrue(AdSdk.INSTANCE.isVip());
        assertEquals(true, call("setIsMember", Map.of("isMember", "0")));
        assertFalse(AdSdk.INSTANCE.isVip());

        // a blacklisted device: isShowAd answers true exactly for the black flag "1", as the code says
        AdLocalCache.INSTANCE.setOaid(server.blackOaid());
        // Init runs again so that the server can answer the black flag for the newly cached OAID.
        AdsSession.initAd(dart, AdsSession.initArgs());
        assertEquals(true, call("isShowAd", null));
    }

    @Test
    public void g4g7InitAdForSplashAsksPrivacyUntilAgreedThenStartsOver() {
        AdsSession.initAd(dart, AdsSession.initArgs());
        // The list fills as work-flow events arrive, so it must be created before the calls that
        // emit them.
        List<Object> flow = dart.listen(AdsSession.WORK_FLOW, null);

        call("initAdForSplash", null);
        // Privacy has not been agreed yet, so the started splash finishes at once and the only
        // thing it does is ask for privacy.
        ActivityController<BaseSplashActivity> first = openStarted(main.get(), BaseSplashActivity.class);
        assertTrue(first.get().isFinishing());
        first.close();
        assertEquals(List.of("privacy"), flow);

        // This message records agreement in AdLocalCache, after which the splash no longer stops
        // at the privacy step.
        AdsSession.message(dart, "receive-splash-privacy");
        assertTrue(AdLocalCache.INSTANCE.isPrivacyAgree());
        call("initAdForSplash", null);
        assertTrue(openStarted(main.get(), BaseSplashActivity.class).get().isFinishing());
        // The second round emits "startover" instead of another "privacy", which tells the Dart
        // side to begin its flow again.
        assertEquals(List.of("privacy", "startover"), flow);
    }

    @Test
    public void g5ShowSplashAdShowsTheLocalSplashThenStartsHome() {
        // With privacy already agreed, the splash loads its ad instead of waiting.
        AdLocalCache.INSTANCE.setPrivacyAgree(true);
        AdsSession.initAd(dart, AdsSession.initArgs());
        List<Object> flow = dart.listen(AdsSession.WORK_FLOW, null);

        // the server's splash strategy "101001": the local splash, then another platform's turn
        Activity splash = showSplashAd();
        // The SplashAdView built from initAd's arguments puts its container directly under the
        // activity's content root, which also carries the splashBackground drawable.
        ViewGroup container = AdSdk.INSTANCE.getAdConfig().getSplashAdView().findSplashContainer();
        View content = ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertSame(content, container.getParent());
        assertNotNull(content.getBackground());
        // The local splash counts as shown only when all three of its image views hold a drawable.
        assertEquals(3, AdsSession.imagesShown(splash));
        assertFalse(splash.isFinishing());
        // Skipping finishes the splash without starting another activity. Home is reached through
        // a "startHome" work-flow event instead.
        splash.findViewById(R.id.tv_skip).performClick();
        AdsSession.idle();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals(List.of("startHome"), flow);

        // from a launcher shortcut, on the other platform's turn, which ends at once: through
        // FakeSplashActivity, which opens the shortcut's target
        Intent shortcut = new Intent(main.get(), AdSplashActivity.class)
                .putExtra("com.ralterix.android.shortcut.SHORTCUT_EXTRA_ACTION", "com.solmeto.translation.TRANSLATE");
        // This is the second turn of the "101001" strategy. The splash hands off at once instead
        // of showing images.
        Activity shortcutSplash = open(AdSplashActivity.class, shortcut).get();
        AdsSession.idle();
        Activity fake = openStarted(shortcutSplash, FakeSplashActivity.class).get();
        // FakeSplashActivity starts the shortcut's action for a result and stays open until that
        // result comes back.
        Intent target = shadowOf(fake).getNextStartedActivityForResult().intent;
        assertEquals("com.solmeto.translation.TRANSLATE", target.getAction());
        // Delivering the result finishes the fake splash, which reports "startHome" just as a
        // skipped splash does.
        shadowOf(fake).receiveResult(target, Activity.RESULT_OK, null);
        AdsSession.idle();
        assertTrue(fake.isFinishing());
        assertEquals(List.of("startHome", "startHome"), flow);

        // the local splash's turn again: a click on an image opens the ad's target
        Activity clicked = showSplashAd();
        // Each turn loads a fresh splash, so the strategy has moved on to a local-splash turn
        // again. Clicking any of the three images opens the ad's landing URL as intent data and
        // ends the splash.
        clicked.findViewById(R.id.iv2).performClick();
        AdsSession.idle();
        assertEquals("https://ads.example/landing", shadowOf(clicked).getNextStartedActivity().getDataString());
        assertTrue(clicked.isFinishing());
        assertEquals(List.of("startHome", "startHome", "startHome"), flow);
    }

    private Activity showSplashAd() {
        // The controller is kept in the fixture's opened list along with the others this class
        // opens.
        ActivityController<AdSplashActivity> splash = AdsSession.showSplashAd(dart, main.get());
        opened.add(splash);
        return splash.get();
    }

    @Test
    public void g6HomeWorkFlowAsksPrivacyThenVipThenEnds() {
        List<Object> flow = dart.listen(AdsSession.WORK_FLOW, null);

        // A fresh cache has neither privacy nor the VIP dialog recorded, so the flow stops at the
        // privacy step and waits for the Dart side's answer.
        call("startHomeWorkFlow", null);
        assertEquals(List.of("privacy"), flow);
        // Each answer is a message on the message channel. Accepting privacy moves the flow on to
        // the VIP dialog.
        AdsSession.message(dart, "receive-privacy");
        assertEquals(List.of("privacy", "vipDialog"), flow);
        AdsSession.message(dart, "vip-accept");
        assertTrue(AdLocalCache.INSTANCE.getVipDialogShowed());

        // Both steps are now recorded, so a second run emits nothing new, even after the looper is
        // idled.
        call("startHomeWorkFlow", null);
        AdsSession.idle();
        assertEquals(List.of("privacy", "vipDialog"), flow);
    }

    @Test
    public void g8g9AdEventsAreNamedForWhatHappened() {
        AdsSession.initAd(dart, AdsSession.initArgs());
        List<Object> events = dart.listen("flutter_gromore_new_event", null);

        call("showRewardVideoAd", Map.of("adUUID", "r-1"));
        call("showInterstitialAd", Map.of("adUUID", "i-1"));

        // Each event is a map that holds the ad type, the event name, the uuid the call passed and
        // empty params. Here the reward call yields onReward and the interstitial call yields
        // onClose.
        assertEquals(List.of(
                Map.of("type", "rewardType", "event", "onReward", "uuid", "r-1", "params", Map.of()),
                Map.of("type", "interstitialType", "event", "onClose", "uuid", "i-1", "params", Map.of())),
                events);
    }

    @Test
    public void g10FeedViewHoldsTheAdContainer() {
        // The factory gets view id 7 and no creation arguments.
        PlatformView view = dart.createView("plugins.com.hncj.flutter/feed_view", 7, null);

        assertTrue(view.getView() instanceof FrameLayout);
        // The feed view is built on the fixture's main activity, so ads added to it share that
        // activity's context.
        assertSame(main.get(), view.getView().getContext());
    }

    @Test
    public void g11HotSplashOpensOnlyAfterTheLimitFromTheLastShownSplash() throws InterruptedException {
        AdLocalCache.INSTANCE.setPrivacyAgree(true);
        Map<String, Object> args = AdsSession.initArgs();
        // The limit is given in milliseconds as text. At 3000 it is short enough to pass within
        // the test.
        args.put("reSplashTimeLimit", "3000");
        AdsSession.initAd(dart, args);
        ActivityController<AdSplashActivity> splash = AdsSession.showSplashAd(dart, main.get());
        // Skipping sets the time of the last shown splash, which is the moment the limit counts
        // from.
        splash.get().findViewById(R.id.tv_skip).performClick();
        AdsSession.idle();
        splash.pause().stop().destroy();

        // Coming back right away, well within 3000 ms, starts no hot splash.
        main.pause().stop().restart().resume();
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        // Real time has to pass here, not looper time: 3100 ms clears the 3000 ms limit.
        Thread.sleep(3100);
        main.pause().stop().restart().resume();
        // The return after the limit starts HotSplashAdLauncherActivity, which finishes itself at
        // once.
        Activity hot = openStarted(main.get(), HotSplashAdLauncherActivity.class).get();
        assertTrue(hot.isFinishing());
    }

    @Test
    public void g12BusinessIdFloatsOnTheAppsActivities() {
        AdsSession.initAd(dart, AdsSession.initArgs());

        // A pause and resume after init puts the float view with the new business ID onto the main
        // activity.
        main.pause().resume();
        TextView bid = main.get().findViewById(R.id.id_bid_float_view);
        assertEquals(server.businessId(), bid.getText().toString());
        call("initAdForSplash", null);
        // Activities started later, such as the splash, get the same float view.
        Activity splash = openStarted(main.get(), BaseSplashActivity.class).get();
        assertEquals(server.businessId(), ((TextView) splash.findViewById(R.id.id_bid_float_view)).getText().toString());
    }
}
