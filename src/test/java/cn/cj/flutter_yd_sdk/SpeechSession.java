/*
 * Runs the speech plug-in's start-up sequence against a local speech server and prints each step's
 * reply: the platform version, the app key, a realtime voice session over a generated WAV fed as
 * the microphone, and a non-immediate stop. It reuses the channel helpers from the plug-in test,
 * prints the final results with the number of partial results before each one, and prints a
 * failure instead of throwing.
 */
package cn.cj.flutter_yd_sdk;

import java.io.File;
import java.io.PrintStream;
import java.util.List;

import cj.youdao.ydasr.SpeechServer;
import cj.youdao.ydasr.TestDevice;
import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.DartSide;

/**
 * The speech plug-in's part of the start: the platform version, the app key, then realtime voice
 * recognition of a generated WAV fed as the microphone, against the local speech server.
 */
public class SpeechSession {

    public static void play(DartSide dart, FlutterFragmentActivity activity, PrintStream out) {
        // try-with-resources closes the server whether the steps succeed or fail.
        try (SpeechServer server = new SpeechServer().start()) {
            TestDevice.grant(activity.getApplication());
            TestDevice.newProcess();
            out.println("flutter_yd_sdk.getPlatformVersion -> " + dart.invokeMethod("flutter_yd_sdk", "getPlatformVersion", null));
            out.println("YdSdkHostApi.configYdSdk -> " + FlutterYdSdkPluginTest.call(dart, "configYdSdk", "start-app-key"));
            TestDevice.microphone(TestDevice.wav(new File(activity.getCacheDir(), "session.wav"), 500, 800, 600, 1200, 800));
            List<Object> results = FlutterYdSdkPluginTest.record(dart, "onRealtimeVoiceResult");
            out.println("YdSdkHostApi.startRealtimeVoice -> " + FlutterYdSdkPluginTest.call(dart, "startRealtimeVoice", FlutterYdSdkPluginTest.voiceConfigs()));
            // The wait gives up after 15 s without failing, and the printout shows whatever
            // results have arrived by then.
            TestDevice.loopUntil(() -> finals(results) == 2, 15_000);
            int partials = 0;
            for (Object message : results) {
                Messages.RealtimeVoiceResult r = (Messages.RealtimeVoiceResult) ((List<?>) message).get(0);
                if (r.getIsPartial()) {
                    partials++;
                } else {
                    out.println("  onRealtimeVoiceResult final: " + r.getText() + " (after " + partials + " partial results)");
                    // The count restarts after each final, so each printed line counts only the
                    // partials of its own sentence.
                    partials = 0;
                }
            }
            DartSide.Reply stop = FlutterYdSdkPluginTest.call(dart, "stopRealtimeVoice", false);
            // stop(false) answers once the open sentence ends, so the looper runs for up to 5 s
            // before the reply is printed.
            TestDevice.loopUntil(stop::isDone, 5_000);
            out.println("YdSdkHostApi.stopRealtimeVoice(false) -> " + stop);
        } catch (Exception e) {
            out.println("speech session failed: " + e);
        }
    }

    private static long finals(List<Object> results) {
        // Each message is an argument list whose first entry is the result, and only results that
        // are not partial are counted.
        return results.stream().filter(m -> !((Messages.RealtimeVoiceResult) ((List<?>) m).get(0)).getIsPartial()).count();
    }
}
