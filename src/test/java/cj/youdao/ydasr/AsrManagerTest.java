/*
 * Robolectric tests that drive AsrManager and several of its parts against a local SpeechServer
 * and helpers from TestDevice. One shared listener turns each callback into a short text line in
 * events, and the tests assert on those lines and their order; heard(event) waits up to 15 s for a
 * line to appear. setUp calls TestDevice.grant, starts the server, calls TestDevice.newProcess,
 * initializes YDASRApplication with a test key and obtains the manager; tearDown destroys the
 * manager and closes the server. Later tests exercise BufferAudioBytes, WsManager, YdRecorder and
 * ScreenCaptureService directly.
 */
package cj.youdao.ydasr;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import cj.youdao.ydasr.asrengine.model.AsrError;
import cj.youdao.ydasr.asrengine.model.AsrErrorMsg;
import cj.youdao.ydasr.asrengine.model.AsrResult;
import cj.youdao.ydasr.common.ws.WsManager;
import cj.youdao.ydasr.common.ws.WsStatusListener;
import cj.youdao.ydasr.recorder.BufferAudioBytes;
import cj.youdao.ydasr.recorder.RecorderListener;
import cj.youdao.ydasr.recorder.YdRecorder;
import cj.youdao.ydasr.recorder.device.MediaProjectionActivity;
import cj.youdao.ydasr.recorder.device.data.MediaProjectionResultParam;
import cj.youdao.ydasr.recorder.device.data.NotificationParam;
import cj.youdao.ydasr.recorder.device.service.ScreenCaptureService;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AsrManagerTest {

    private Application app;
    private SpeechServer server;
    private AsrManager manager;
    /**
     * May be written from other threads while the test thread polls it, hence synchronized;
     * heard(prefix, withPrefix) scans a copy.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    /** The listener the code expects, writing what it hears as short lines. */
    private final AsrListener listener = new AsrListener() {
        public void onAsrError(AsrError error) {
            events.add("error " + error.getAsrDetailError().getCode() + " " + error.getAsrErrorMsg());
        }
        public void onAsrReconnecting() { events.add("reconnecting"); }
        public void onAsrStart() { events.add("start"); }
        public void onAsrNext(AsrResult result, boolean finish) {
            // Results with empty text are dropped; finish picks the "final " or "partial " prefix.
            if (!result.printSentence().isEmpty()) events.add((finish ? "final " : "partial ") + result.printSentence());
        }
        public void onAsrSilentStart() { events.add("silentStart"); }
        public void onAsrRestart() { events.add("restart"); }
        public void onAsrVolumeChange(float volume) { }
        public void onAsrSilentEnd() { }
        public void onAsrStop() { events.add("stop"); }
        public void onBluetoothAudioConnected() { }
        public void onBluetoothAudioDisconnected() { }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestDevice.grant(app);
        server = new SpeechServer().start();
        TestDevice.newProcess();
        YDASRApplication.init(app, "test-app-key");
        manager = AsrManager.getInstance(app, listener);
        manager.setSilentCallback(false);
    }

    @After
    public void tearDown() throws Exception {
        manager.destroy();
        server.close();
    }

    private static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> params = new HashMap<>();
        params.put(AsrParams.LANG, "zh-CHS");
        // Arguments are read as key, value pairs; a LANG pair would override the zh-CHS default.
        for (int i = 0; i < keyValues.length; i += 2) params.put((String) keyValues[i], keyValues[i + 1]);
        return params;
    }

    private boolean heard(String event) {
        // Returns false if the line has not appeared within 15,000 ms.
        return TestDevice.loopUntil(() -> events.contains(event), 15_000);
    }

    private List<String> heard(String prefix, boolean withPrefix) {
        List<String> found = new ArrayList<>();
        // withPrefix false selects the lines that do not start with prefix.
        for (String event : new ArrayList<>(events)) if (event.startsWith(prefix) == withPrefix) found.add(event);
        return found;
    }

    @Test
    public void startConnectRecognisesAudioTheCallerFeeds() {
        // Here audio comes only from insertAudioBytes; the tests that call start set up a
        // microphone file instead.
        manager.startConnect(params());
        assertTrue(heard("start"));
        byte[] pcm = TestDevice.pcm(300, 500, 600, 900, 200);
        // Feeds the audio in 1000-byte slices; the last slice is shorter when the length is not a
        // multiple of 1000.
        for (int at = 0; at < pcm.length; at += 1000) manager.insertAudioBytes(Arrays.copyOfRange(pcm, at, Math.min(pcm.length, at + 1000)));
        manager.stop();
        assertTrue(heard("stop"));
        // Exactly two final sentences, in this order, and the second must also have come earlier
        // as a partial.
        assertEquals(Arrays.asList("final Sound 1 lasting 0.5 s", "final Sound 2 lasting 0.9 s"), heard("final ", true));
        assertTrue(events.contains("partial Sound 2 lasting 0.4 s"));
        // the buffer sends 6400-byte chunks, and the rest at the stop
        List<Integer> frames = new ArrayList<>(server.frames);
        // E.g. 40,000 bytes would give six 6400-byte frames (38,400 bytes) and a last frame of
        // 1600.
        assertEquals(Integer.valueOf(pcm.length % 6400), frames.remove(frames.size() - 1));
        assertEquals(Collections.nCopies(pcm.length / 6400, 6400), frames);
    }

    @Test
    public void withoutRecordPermissionTheListenerGetsThePermissionError() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        manager.start(params());
        manager.startConnect(params());
        // Checked at once, without waiting: each call must report the permission error exactly
        // once, and nothing else may be heard.
        assertEquals(Collections.nCopies(2, "error -5 " + AsrErrorMsg.NO_RECORD_PERMISSION), events);
    }

    @Test
    public void withoutNetworkTheListenerGetsTheNetworkError() throws Exception {
        TestDevice.microphone(TestDevice.wav(new File(app.getCacheDir(), "one.wav"), 200, 600, 400));
        TestDevice.network(app, false);
        manager.start(params());
        // With the network off, start must end in the NO_NETWORK error.
        assertTrue(heard("error -13 " + AsrErrorMsg.NO_NETWORK));
    }

    @Test
    public void aStopWithin300msOfTheStartIsTooShort() throws Exception {
        TestDevice.microphone(TestDevice.wav(new File(app.getCacheDir(), "one.wav"), 200, 600, 400));
        manager.start(params());
        // stop follows start immediately, so the session must be rejected as SPEECH_SHORT.
        manager.stop();
        assertTrue(heard("error -9 " + AsrErrorMsg.SPEECH_SHORT));
    }

    @Test
    public void buildInSourceAsksForCaptureAndARefusalReachesTheListener() {
        // With the BuildIn source, start opens MediaProjectionActivity, which in turn starts an
        // activity for a result.
        manager.setAudioInputSrc(AsrManager.InputSrc.BuildIn);
        manager.start(params());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaProjectionActivity.class.getName(), started.getComponent().getClassName());
        // The test builds the page itself from the recorded intent.
        Activity activity = Robolectric.buildActivity(MediaProjectionActivity.class, started).setup().get();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        // A cancelled result must finish the page and report RECORD_ERROR.
        assertTrue(heard("error -4 " + AsrErrorMsg.RECORD_ERROR));
        // accepted: the capture service runs in the foreground with its notification; Robolectric
        // has no projection binder, so getMediaProjection gives null and nothing is recorded
        manager.start(params());
        activity = Robolectric.buildActivity(MediaProjectionActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // After RESULT_OK the SDK starts ScreenCaptureService, which the test builds and runs by
        // hand.
        Intent service = shadowOf(app).getNextStartedService();
        ScreenCaptureService capturing = Robolectric.buildService(ScreenCaptureService.class, service).create().startCommand(0, 1).get();
        // The foreground notification must carry the SDK's capture icon.
        assertEquals(R.drawable.ic_asr_capture, shadowOf(capturing).getLastForegroundNotification().getSmallIcon().getResId());
    }

    @Test
    public void bufferCutsFullChunksOf6400BytesAndKeepsTheRest() {
        BufferAudioBytes buffer = new BufferAudioBytes();
        // 10,000 plus 3,000 is 13,000 bytes: two full chunks take 12,800, and the 200 left over
        // are reported by hasBufferNext, not hasNext.
        buffer.writeAudioBytes(new byte[10000]);
        buffer.writeAudioBytes(new byte[3000]);
        assertEquals(6400, buffer.next().length);
        assertEquals(6400, buffer.next().length);
        assertTrue(!buffer.hasNext() && buffer.hasBufferNext());
        assertEquals(200, buffer.next().length);
        assertTrue(!buffer.hasBufferNext());
    }

    @Test
    public void aFailedConnectIsRetriedOnceThenReported() {
        AtomicInteger refusals = new AtomicInteger(1);
        // refusals counts down: while above 0 the upgrade gets a 500, then a recognition socket;
        // starting at 1 gives one refusal, which the retry absorbs.
        server.route("/stream_asropenapi", request -> refusals.getAndDecrement() > 0
                ? new MockResponse().setResponseCode(500)
                : new MockResponse().withWebSocketUpgrade(server.new RecognitionSocket()));
        manager.startConnect(params());
        assertTrue(heard("restart"));
        // Exactly these two lines: no start and no error.
        assertEquals(Arrays.asList("reconnecting", "restart"), events);
        manager.cancel();
        assertTrue(heard("stop"));
        events.clear();
        // Two refusals outlast the single retry, so the 500 surfaces with NO_NETWORK, after a
        // reconnecting line.
        refusals.set(2);
        manager.startConnect(params());
        assertTrue(heard("error 500 " + AsrErrorMsg.NO_NETWORK));
        // Only the first line is checked; the order of the later lines is left open.
        assertEquals("reconnecting", events.get(0));
    }

    @Test
    public void aServerThatDoesNotAnswerTimesOut() {
        // NO_RESPONSE keeps the connection open without ever answering, so the 1000 ms
        // CONNECT_TIMEOUT must fire.
        server.route("/stream_asropenapi", request -> new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        manager.startConnect(params(AsrParams.CONNECT_TIMEOUT, 1000L));
        assertTrue(heard("error -12 " + AsrErrorMsg.NETWORK_TIMEOUT));
    }

    @Test
    public void serverResultCodesBecomeErrors() {
        List<String> codes = new ArrayList<>(Arrays.asList("202", "9301", "304"));
        server.route("/stream_asropenapi", request -> new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // Each connection takes the next code off the list, so the three starts get 202,
                // 9301 and 304 in turn.
                webSocket.send("{\"errorCode\":\"" + codes.remove(0) + "\",\"action\":\"recognition\",\"requestId\":\"r\"}");
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answers the client's close so the socket can finish closing.
                webSocket.close(1000, null);
            }
        }));
        // Expected per code: 202 gives AUTH_FAILED, 9301 keeps its code with UNKNOWN, and 304
        // becomes -10 with UNKNOWN.
        for (String expected : Arrays.asList("202 " + AsrErrorMsg.AUTH_FAILED, "9301 " + AsrErrorMsg.UNKNOWN, "-10 " + AsrErrorMsg.UNKNOWN)) {
            events.clear();
            manager.startConnect(params());
            assertTrue(expected, heard("error " + expected));
        }
    }

    @Test
    public void eachExternalAudioSessionStartsWithAWavHeader() {
        manager.setAddWavHead(true);
        for (int session = 0; session < 2; session++) {
            events.clear();
            server.frames.clear();
            manager.startConnect(params());
            assertTrue(heard("start"));
            manager.insertAudioBytes(TestDevice.pcm(100, 300, 100));
            manager.stop();
            assertTrue(heard("stop"));
            // The first frame must be a 44-byte WAV header plus one 6400-byte chunk in both
            // sessions, so the header is added per session.
            assertEquals("session " + session, Integer.valueOf(44 + 6400), server.frames.get(0));
        }
    }

    @Test
    public void aConnectionTheServerDropsIsNoLongerConnected() throws Exception {
        WsManager ws = new WsManager(app, "wss://openapi.youdao.com/stream_asropenapi");
        ws.addStatusListener(new WsStatusListener() {
            @Override
            public void onOpen(Response response) {
                events.add("open");
            }

            @Override
            public void onFailure(int code, String reason) {
                events.add("failure");
            }
        });
        // WsManager is used alone here; closing the server after open must produce onFailure.
        ws.startConnect();
        assertTrue(heard("open"));
        server.close();
        assertTrue(heard("failure"));
        // After the failure, isWsConnected must report false.
        assertFalse(ws.isWsConnected());
    }

    @Test
    public void aRecorderStartedSoonAfterAStopKeepsRecording() throws Exception {
        TestDevice.microphone(TestDevice.wav(new File(app.getCacheDir(), "one.wav"), 2000));
        YdRecorder recorder = new YdRecorder(app.getCacheDir() + File.separator, "r.wav", new RecorderListener() {
            public void onNext(byte[] bytes) { }
            public void onError(String msg) { }
            public void onVolumeChange(float volume) { }
            public void onStartRecord() { events.add("recording"); }
            public void onStopRecord() { events.add("stopped"); }
        });
        recorder.startRecord();
        assertTrue(heard("recording"));
        recorder.stopRecord();
        // events is cleared after the first stop, so a late stopped from that stop would also fail
        // the check below.
        events.clear();
        recorder.startRecord();
        assertTrue(heard("recording"));
        // No stopped line may arrive within 1 s of the second start.
        assertFalse(TestDevice.loopUntil(() -> events.contains("stopped"), 1000));
        recorder.release();
    }

    @Test
    public void captureNotificationWithoutAnIconGetsTheSdkIcon() {
        // Only title and text are given; the foreground notification must still get a small icon.
        ScreenCaptureService.start(app, new NotificationParam("title", "text", null, null, null),
                new MediaProjectionResultParam(Activity.RESULT_OK, new Intent()), null);
        ScreenCaptureService capturing = Robolectric.buildService(ScreenCaptureService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        assertNotNull(shadowOf(capturing).getLastForegroundNotification().getSmallIcon());
    }
}
