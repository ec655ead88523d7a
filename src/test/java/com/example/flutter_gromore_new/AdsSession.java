/*
 * Plays the Dart half of the plug-in's channels for tests and for a scripted run, together with
 * the waits that make asynchronous results observable. Calls go out through a DartSide on the
 * method channel, the message channel and the getOAId host-API channel. Answers come back as Reply
 * objects, and work-flow events come back as lists that listen fills. Replies and ad loads finish
 * on background threads and on the main looper, so waitFor alternates idling that looper with
 * short sleeps, and initAd and showSplashAd use it before they return. play chains the helpers in
 * the order the app starts and prints each answer.
 */
package com.example.flutter_gromore_new;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ImageView;

import com.example.flutter_gromore_new.page.splash.AdSplashActivity;
import com.ralterix.android.statistics.AdDevice;
import com.ralterix.android.statistics.AdServer;
import com.ralterix.android.statistics.R;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.DartSide;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The ads plug-in's part of the start: a short Dart-side session on its channels. */
public final class AdsSession {
    /**
     * The channel names must match the ones the plug-in registers, or calls and events go nowhere.
     */
    static final String CHANNEL = "flutter_gromore_new";
    static final String WORK_FLOW = "flutter_gromore_new_event/work_flow";
    static final String MESSAGE = "flutter_gromore_new_message";
    /**
     * The getOAId host-API channel uses the codec of StatisticsSdkHostApi, not the standard one.
     */
    static final String GET_OAID = "dev.flutter.pigeon.fluttergromore.new.StatisticsSdkHostApi.getOAId";

    private AdsSession() {
    }

    public static void play(DartSide dart, FlutterFragmentActivity activity, PrintStream out) {
        AdServer server = startServer(activity);
        // Clearing the server first means sent() lists only this run's requests.
        server.clear();
        out.println("gromore getOAId -> " + getOAId(dart).result());
        // Listening starts before initAd and the work flow, so no early event is missed.
        List<Object> flow = dart.listen(WORK_FLOW, null);
        out.println("gromore initAd -> " + initAd(dart, initArgs()));
        out.println("gromore ad server got " + server.sent().stream().map(sent -> sent.path).toList());
        for (String method : new String[] {"getBusinessId", "isShowAd"}) {
            out.println("gromore " + method + " -> " + dart.invokeMethod(CHANNEL, method, null).result());
        }
        // as the Dart side does: it answers the dialogs the work flow asks for
        dart.invokeMethod(CHANNEL, "startHomeWorkFlow", null);
        // The dialogs are answered in the order the flow asks for them, privacy and then the VIP
        // dialog. Each message is sent only when its question was actually emitted.
        if (flow.contains("privacy")) {
            message(dart, "receive-privacy");
        }
        if (flow.contains("vipDialog")) {
            message(dart, "vip-accept");
        }
        out.println("gromore startHomeWorkFlow, work-flow events -> " + flow);
        ActivityController<AdSplashActivity> splash = showSplashAd(dart, activity);
        out.println("gromore showSplashAd -> local splash shown, " + imagesShown(splash.get()) + " of 3 images loaded, ad from "
                + server.sent().stream().map(sent -> sent.path).filter(path -> path.contains("Splash")).toList());
        // Five seconds of looper time let the splash's countdown run out without a skip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        out.println("  the splash ended by its 5-second countdown: finishing " + splash.get().isFinishing()
                + ", work-flow events -> " + flow);
        // Taking the splash down through destroy releases what it holds before play returns.
        splash.pause().stop().destroy();
    }

    /**
     * Calls showSplashAd and opens the splash it starts, then waits until the splash shows its three
     * images or ends.
     */
    static ActivityController<AdSplashActivity> showSplashAd(DartSide dart, Activity from) {
        dart.invokeMethod(CHANNEL, "showSplashAd", null);
        ActivityController<AdSplashActivity> splash =
                Robolectric.buildActivity(AdSplashActivity.class, shadowOf(from).getNextStartedActivity()).setup();
        // A splash that ends without images, such as a hand-off turn, also ends the wait.
        waitFor(() -> splash.get().isFinishing() || imagesShown(splash.get()) == 3);
        return splash;
    }

    /** How many of the local splash's images have been loaded into its views. */
    static int imagesShown(Activity splash) {
        int shown = 0;
        for (int id : new int[] {R.id.iv1, R.id.iv2, R.id.iv3}) {
            ImageView image = splash.findViewById(id);
            // A missing view and an empty view both count as not shown.
            shown += image != null && image.getDrawable() != null ? 1 : 0;
        }
        return shown;
    }

    /** Starts the stand-in ad server and gives the device what the SDK reads from it. */
    static AdServer startServer(FlutterFragmentActivity activity) {
        try {
            AdServer server = AdServer.start();
            // The SDK reads the ANDROID_ID and the sensors that AdDevice provides.
            AdDevice.provide(activity.getApplication(), "a1b2c3d4e5f60718");
            return server;
        } catch (IOException e) {
            // The IOException is wrapped so that callers and tests need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static DartSide.Reply getOAId(DartSide dart) {
        // The raw MessageCodec cast lets the host API's codec be passed to send. The arguments are
        // the umKey and channel values that initArgs also uses.
        return dart.send(GET_OAID, (MessageCodec) StatisticsSdkHostApi.Companion.getCodec(), List.of("umKey", "001"));
    }

    static void message(DartSide dart, String message) {
        dart.send(MESSAGE, StandardMessageCodec.INSTANCE, message);
        // Idling after sending lets the handler's work on the main looper finish before the caller
        // checks anything.
        idle();
    }

    /** initAd's arguments as the Dart side sends them. */
    static Map<String, Object> initArgs() {
        // Every value is a string, as the Dart side sends it. The reSplashTimeLimit of 60000 keeps
        // hot splashes away unless a test lowers it.
        Map<String, Object> args = new HashMap<>();
        String[] pairs = {"version", "1.0.3", "appClient", "android", "projectId", "p7", "channel", "001",
                "realChannel", "001", "reSplashTimeLimit", "60000", "splashBackground", "splash_background",
                "progressColor", "#FFFFC107", "progressText", "Loading", "progressTextColor", "#FFFFFFFF",
                "progressBackgroundColor", "#66FFFFFF", "progressMarginBottom", "48", "thumbIcon", "splash_thumb",
                "accessPem", "", "umKey", "umKey", "adInitStartTime", "1765000000000",
                "adInitEndTime", "1765000000100", "oaidStartTime", "1765000000000", "oaidEndTime", "1765000000050"};
        // Keys and values alternate in the array, so its length must be even.
        for (int i = 0; i < pairs.length; i += 2) {
            args.put(pairs[i], pairs[i + 1]);
        }
        return args;
    }

    /** Calls initAd and waits for its answer and for the rest of init (the ad switch, the reports). */
    static Object initAd(DartSide dart, Map<String, Object> args) {
        // Clearing the log first keeps a BDConvert line from an earlier init from ending the wait
        // early.
        ShadowLog.clear();
        DartSide.Reply reply = dart.invokeMethod(CHANNEL, "initAd", args);
        // BDConvert logs at the end of init, so both the reply and that line are needed.
        waitFor(() -> reply.isDone() && !ShadowLog.getLogsForTag("BDConvert").isEmpty());
        return reply.result();
    }

    static void idle() {
        // Runs every task already due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) {
        // Tries up to 1000 rounds of idle and then a 10 ms sleep, so about ten seconds plus the
        // idle time.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // The condition is checked once more after the loop, so it can still succeed on the last
        // round.
        if (!done.getAsBoolean()) {
            throw new IllegalStateException("timed out");
        }
    }
}
