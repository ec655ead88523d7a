/*
 * Tests the speech plug-in's pigeon host API and Flutter API from a started app, with a local
 * translation server and a generated WAV fed in as the microphone. Each test writes a WAV of
 * alternating silence and sound stretches, calls host methods through call, and checks the
 * replies, the callbacks collected by record, the queries and frames the server received, and the
 * files written to the cache directory. setUp starts the server before the activity exists and
 * grants the device state; tearDown stops any realtime voice session before the activity and
 * server close. answer and loopUntil run the looper until a reply or condition is reached, so
 * asynchronous SDK work can finish inside a test.
 */
package cn.cj.flutter_yd_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import cj.youdao.ydasr.TestDevice;
import com.solmeto.translation.MainActivity;
import com.youdao.ydasr.TranslationServer;
import io.flutter.embedding.engine.DartSide;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

/** The speech plug-in's channel and host API, from the app's start with the Dart side. */
@RunWith(RobolectricTestRunner.class)
public class FlutterYdSdkPluginTest {
    /**
     * Pigeon channel names are this prefix followed by the host method name.
     */
    static final String HOST = "dev.flutter.pigeon.flutter_yd_sdk.YdSdkHostApi.";
    /**
     * Callbacks from the plug-in to Dart arrive on this prefix followed by the Flutter API method
     * name.
     */
    static final String FLUTTER = "dev.flutter.pigeon.flutter_yd_sdk.YdSdkFlutterApi.";

    private Application app;
    private TranslationServer server;
    private ActivityController<MainActivity> controller;
    private DartSide dart;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestDevice.grant(app);
        TestDevice.newProcess();
        server = new TranslationServer();
        // The server listens before the activity is set up, so the first session can reach it.
        server.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        dart = DartSide.of(controller.get());
    }

    @After
    public void tearDown() throws Exception {
        call(dart, "stopRealtimeVoice", true); // the SDK's manager is one per process until stopped
        controller.pause().stop().destroy();
        server.close();
    }

    /** A host API call; answers pigeon's reply list. */
    static DartSide.Reply call(DartSide dart, String method, Object... args) {
        // The args go into a mutable list encoded with the host API codec; the reply list holds
        // the result first on success, or error entries.
        return dart.send(HOST + method, Messages.YdSdkHostApi.getCodec(), new ArrayList<>(Arrays.asList(args)));
    }

    static List<Object> record(DartSide dart, String method) {
        // Collects every message sent to Dart on the named Flutter API method; each entry is that
        // message's argument list.
        return dart.record(FLUTTER + method, Messages.YdSdkFlutterApi.getCodec(), List.of());
    }

    static Messages.RealtimeVoiceConfigs voiceConfigs() {
        return new Messages.RealtimeVoiceConfigs.Builder().setLanType("zh-CHS").build();
    }

    private Messages.RealtimeTranslateConfigs translateConfigs() {
        return new Messages.RealtimeTranslateConfigs.Builder().setAudioSource(1L).setSavedDirectoryName("trans")
                .setSavedFileName("session.wav").setFromLanguageCode("zh-CHS").setToLanguageCode("en").build();
    }

    private Object answer(DartSide.Reply reply) {
        // Fails after 10 s without a reply, then returns the reply list's first entry, which is
        // the result on success.
        assertTrue(TestDevice.loopUntil(reply::isDone, 10_000));
        return ((List<?>) reply.result()).get(0);
    }

    private static Messages.RealtimeVoiceResult voice(List<Object> messages, int index) {
        return (Messages.RealtimeVoiceResult) ((List<?>) messages.get(index)).get(0);
    }

    private List<String> texts(List<Object> messages, boolean partial) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < messages.size(); i++) {
            Messages.RealtimeVoiceResult result = voice(messages, i);
            // Failed results are skipped, and partial is true to keep interim texts or false to
            // keep finals.
            if (result.getIsOk() && partial == result.getIsPartial()) texts.add(result.getText());
        }
        return texts;
    }

    private void microphone(String name, int... ms) throws Exception {
        // The ms values alternate silence and sound, as the expectations show: 1000, 600, 700,
        // 1000, 800 gives sounds of 0.6 s and 1.0 s.
        TestDevice.microphone(TestDevice.wav(new File(app.getCacheDir(), name), ms));
    }

    @Test
    public void speechChannelAnswersThePlatformVersion() {
        // The expected value is fixed, unlike the auth test, which builds it from
        // Build.VERSION.RELEASE.
        assertEquals("Android 15", dart.invokeMethod("flutter_yd_sdk", "getPlatformVersion", null).result());
    }

    @Test
    public void configYdSdkKeyIsUsedByTheNextSession() throws Exception {
        microphone("one.wav", 1000, 500);
        List<String> keys = Arrays.asList("first-key", "second-key");
        for (int session = 1; session <= keys.size(); session++) {
            // Each session is configured with its own key just before it starts.
            assertEquals(true, answer(call(dart, "configYdSdk", keys.get(session - 1))));
            answer(call(dart, "startRealtimeTranslate", translateConfigs()));
            int sessions = session;
            // The wait needs one server query per finished session so far, so each session's query
            // is in place before the next key is set.
            assertTrue(TestDevice.loopUntil(() -> server.queries.size() == sessions, 10_000));
            answer(call(dart, "stopRealtimeTranslate"));
        }
        assertEquals("first-key", server.queries.get(0).get("appKey"));
        assertEquals("second-key", server.queries.get(1).get("appKey"));
    }

    @Test
    public void realtimeTranslateSendsResultsAndSavesTheRecording() throws Exception {
        microphone("two.wav", 1000, 600, 700, 1000, 800);
        List<Object> results = record(dart, "onRealtimeTranslateResult");
        assertEquals(true, answer(call(dart, "startRealtimeTranslate", translateConfigs())));
        List<String> finals = new ArrayList<>();
        // The results list keeps growing, so finals is rebuilt from scratch on each poll until
        // exactly two final segments are in.
        assertTrue(TestDevice.loopUntil(() -> {
            finals.clear();
            for (Object message : results) {
                Messages.RealtimeTranslateResult result = (Messages.RealtimeTranslateResult) ((List<?>) message).get(0);
                if (!result.getIsPartial()) finals.add(result.getSegId() + " " + result.getText() + " / " + result.getTranslatedText());
            }
            return finals.size() == 2;
        }, 15_000));
        // Segments are numbered from 0, and each translated text mirrors the source with a
        // language tag.
        assertEquals(Arrays.asList("0 Sound 1 lasting 0.6 s / [en] Sound 1 lasting 0.6 s",
                "1 Sound 2 lasting 1.0 s / [en] Sound 2 lasting 1.0 s"), finals);
        assertEquals(true, answer(call(dart, "stopRealtimeTranslate")));
        byte[] wav = java.nio.file.Files.readAllBytes(new File(app.getCacheDir(), "trans/session.wav").toPath());
        // A WAV header is 44 bytes, and bytes 40 to 43 hold the little-endian data size, so the
        // size must equal the file length minus 44.
        int dataSize = java.nio.ByteBuffer.wrap(wav, 40, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
        assertEquals(wav.length - 44, dataSize);
        // At least 3500 ms at 32 bytes per ms must be saved out of the 4100 ms fed in.
        assertTrue(dataSize >= 32 * 3500);
    }

    @Test
    public void stopEndsTheRecordingAndCompletesTheFile() throws Exception {
        microphone("one.wav", 1000, 500);
        YDRealtime realtime = new YDRealtime();
        realtime.init(controller.get(), 1, "trans", "stopped.wav", "key", "stream");
        // YDRealtime is used directly here, without the channel, to check the file once stop
        // returns.
        realtime.start("zh-CHS", "en", null);
        assertTrue(TestDevice.loopUntil(() -> !server.frames.isEmpty(), 10_000));
        realtime.stop();
        byte[] wav = java.nio.file.Files.readAllBytes(new File(app.getCacheDir(), "trans/stopped.wav").toPath());
        // The file is read right after stop, so stop must have finished writing the header's data
        // size.
        assertEquals(wav.length - 44, java.nio.ByteBuffer.wrap(wav, 40, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt());
        realtime.destroy();
    }

    @Test
    public void detachingTheActivityStopsRealtimeVoice() throws Exception {
        microphone("one.wav", 1000, 500);
        answer(call(dart, "startRealtimeVoice", voiceConfigs()));
        assertTrue(TestDevice.loopUntil(() -> !server.frames.isEmpty(), 10_000));
        // The activity is destroyed while frames are flowing.
        controller.pause().stop().destroy();
        // The 300 ms wait lets frames already in flight arrive before the count is taken.
        TestDevice.loopUntil(() -> false, 300);
        int sent = server.frames.size();
        TestDevice.loopUntil(() -> false, 600);
        // No frame arrives during the next 600 ms, so the session stopped with the activity.
        assertEquals(sent, server.frames.size());
        // A new activity and Dart side are built because tearDown calls stop and destroys the
        // controller again.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        dart = DartSide.of(controller.get());
    }

    @Test
    public void realtimeVoiceSendsPartialAndFinalResults() throws Exception {
        microphone("two.wav", 400, 600, 700, 1000, 800);
        List<Object> results = record(dart, "onRealtimeVoiceResult");
        assertEquals(true, answer(call(dart, "startRealtimeVoice", voiceConfigs())));
        assertTrue(TestDevice.loopUntil(() -> texts(results, false).size() == 2, 15_000));
        assertEquals(Arrays.asList("Sound 1 lasting 0.6 s", "Sound 2 lasting 1.0 s"), texts(results, false));
        // A partial text reports the second sound while it is still running, at 0.7 s of its 1.0
        // s.
        assertTrue(texts(results, true).contains("Sound 2 lasting 0.7 s"));
        DartSide.Reply stop = call(dart, "stopRealtimeVoice", true);
        // An immediate stop is answered in the same call, before any looping.
        assertTrue(stop.isDone());
        assertEquals(true, answer(stop));
    }

    @Test
    public void realtimeVoiceReportsNoSessionNoNetworkAndLeadingSilence() throws Exception {
        // Stopping with no session running answers false.
        assertEquals(false, answer(call(dart, "stopRealtimeVoice", true)));
        List<Object> results = record(dart, "onRealtimeVoiceResult");
        TestDevice.network(app, false);
        assertEquals(false, answer(call(dart, "startRealtimeVoice", voiceConfigs())));
        // With the network off, the start answers false and sends one failed result with NO_NET.
        assertEquals(Messages.RealtimeVoiceErrorCode.NO_NET, voice(results, 0).getClientErrorCode());
        assertFalse(voice(results, 0).getIsOk());
        TestDevice.network(app, true);
        microphone("quiet.wav", 8000);
        assertEquals(true, answer(call(dart, "startRealtimeVoice", voiceConfigs())));
        // quiet.wav is 8000 ms of silence with no sound, so the second result is the NO_VOICE
        // error.
        assertTrue(TestDevice.loopUntil(() -> results.size() == 2, 10_000));
        assertEquals(Messages.RealtimeVoiceErrorCode.NO_VOICE, voice(results, 1).getClientErrorCode());
    }

    @Test
    public void aNonImmediateStopAnswersWhenTheOpenSentenceEnds() throws Exception {
        microphone("long.wav", 300, 1500);
        List<Object> results = record(dart, "onRealtimeVoiceResult");
        answer(call(dart, "startRealtimeVoice", voiceConfigs()));
        assertTrue(TestDevice.loopUntil(() -> !texts(results, true).isEmpty(), 10_000));
        DartSide.Reply stop = call(dart, "stopRealtimeVoice", false);
        // stop(false) waits for the open sentence to end, so the reply is still pending here.
        assertFalse(stop.isDone());
        assertEquals(true, answer(stop));
        // The only final is the whole 1.5 s sound, so the sentence that was open at the stop was
        // finished before the reply came.
        assertEquals(Arrays.asList("Sound 1 lasting 1.5 s"), texts(results, false));
    }

    @Test
    public void withoutAnActivityTheRealtimeSessionsAnswerAnError() {
        FlutterEngine engine = new FlutterEngine(app);
        GeneratedPluginRegistrant.registerWith(engine);
        // This engine never gets an activity, so both realtime starts answer a pigeon error list
        // instead of a result.
        DartSide detached = new DartSide(engine);
        Messages.RealtimeTranslateConfigs configs = new Messages.RealtimeTranslateConfigs.Builder().setAudioSource(1L)
                .setFromLanguageCode("zh-CHS").setToLanguageCode("en").build();
        for (DartSide.Reply reply : Arrays.asList(call(detached, "startRealtimeTranslate", configs),
                call(detached, "startRealtimeVoice", voiceConfigs()))) {
            List<?> error = (List<?>) reply.result();
            // Only the exception text and its class name are compared; any later entries are
            // ignored.
            assertEquals(Arrays.asList("java.lang.Exception: activity is null", "Exception"), error.subList(0, 2));
        }
        engine.destroy();
    }

    @Test
    public void voiceRecognizeGivesTheTextOfARecording() throws Exception {
        microphone("speech.wav", 300, 1000, 500, 800, 1000);
        assertEquals(true, answer(call(dart, "prepareVoiceRecognize")));
        TestDevice.loopUntil(() -> false, 3_300); // records 3 s
        Object result = answer(call(dart, "completeVoiceRecognize",
                new Messages.VoiceRecognizeConfigs.Builder().setLanType("zh-CHS").build()));
        String text = ((Messages.VoiceRecognizeResult) result).getText();
        // The expectation follows from the WAV: sounds of 1000 ms and 800 ms give 2 stretches and
        // 1.8 s, out of the 3 s recorded.
        assertTrue(text, text.startsWith("2 stretch(es) of sound, 1.8 s of 3."));
    }

    @Test
    public void voiceRecognizeClientErrors() throws Exception {
        Messages.VoiceRecognizeConfigs configs = new Messages.VoiceRecognizeConfigs.Builder().setLanType("en").build();
        // Completing before any prepare answers client error -1.
        assertEquals(-1L, (long) ((Messages.VoiceRecognizeResult) answer(call(dart, "completeVoiceRecognize", configs))).getClientErrorCode());
        microphone("short.wav", 200, 800);
        answer(call(dart, "prepareVoiceRecognize"));
        TestDevice.loopUntil(() -> false, 1_300); // records 1 s
        // After a 1 s recording, completion answers -2 instead of a result.
        assertEquals(-2L, (long) ((Messages.VoiceRecognizeResult) answer(call(dart, "completeVoiceRecognize", configs))).getClientErrorCode());
        answer(call(dart, "prepareVoiceRecognize"));
        File file = new File(app.getCacheDir(), "YdVoiceRecognize/yd_voice_temp.wav");
        assertTrue(file.exists());
        assertEquals(true, answer(call(dart, "cancelVoiceRecognize")));
        // Cancel deletes the temp recording and resets the state, so the next completion answers
        // -1 again, as if nothing had been prepared.
        assertFalse(file.exists());
        assertEquals(-1L, (long) ((Messages.VoiceRecognizeResult) answer(call(dart, "completeVoiceRecognize", configs))).getClientErrorCode());
    }

    @Test
    public void controllerPlayerPlaysTheSavedRecordingAndStops() throws Exception {
        // The player plays the saved recording it finds in this cache folder, so the file is
        // written there before playback starts.
        File saved = new File(app.getCacheDir(), "realtimeTranslationCache/RealtimeTrans_audio_1753261656545.wav");
        saved.getParentFile().mkdirs();
        TestDevice.wav(saved, 0, 1000);
        CountDownLatch firstChunk = new CountDownLatch(1), stopped = new CountDownLatch(1);
        AtomicInteger played = new AtomicInteger();
        // The listener counts the bytes played, then blocks the audio thread after the first chunk
        // until stopped is released or 5 s pass, so the stop call arrives in the middle of
        // playback.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            played.addAndGet(data.length);
            firstChunk.countDown();
            try {
                stopped.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            // Play answers null, since it has no result.
            assertEquals(null, answer(call(dart, "controllerPlayer", 1L)));
            assertTrue(firstChunk.await(5, TimeUnit.SECONDS));
            answer(call(dart, "controllerPlayer", 0L));
            stopped.countDown();
            // The pause lets the released audio thread see the stop, so no further chunk is
            // counted after the first 6400 bytes.
            Thread.sleep(300);
            assertEquals(6400, played.get());
            answer(call(dart, "controllerPlayer", 1L));
            // Playing again adds 32000 bytes on top of the first 6400.
            assertTrue(TestDevice.loopUntil(() -> played.get() == 6400 + 32000, 5_000));
        } finally {
            // The listener is removed even when an assertion fails.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }
}
