/*
 * Each test gets a fresh TranslationServer and an AsrManager set up for streaming translation from
 * zh-CHS to en, and the listener turns callbacks into short strings in events. Tests start a
 * session with startConnect, wait through heard, then compare the recorded strings with what the
 * server logged: paths, frames and decrypted queries. Some tests replace the /stream_speech_trans
 * route so the server stalls, fails or sends an error code. tearDown destroys the manager and
 * closes the server after each test.
 */
package com.youdao.ydasr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import cj.youdao.ydasr.TestDevice;
import cj.youdao.ydasr.asrengine.model.AsrResultCode;
import com.youdao.ydasr.asrengine.model.AsrResult;
import com.youdao.ydasr.asrengine.model.NewResult;
import com.youdao.ydasr.common.ws.WsManager;
import com.youdao.ydasr.common.ws.WsStatusListener;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Streaming speech translation through the calls YDRealtime makes. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeTranslationTest {

    private Application app;
    private TranslationServer server;
    private AsrManager manager;
    /**
     * A synchronized list, so that callbacks adding to it and reads on the test thread do not
     * race; heard(prefix, …) iterates over a copy.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    /**
     * Volume, silence-end and Bluetooth callbacks record nothing, so they cannot upset exact-list
     * assertions such as [start, stop].
     */
    private final AsrListener listener = new AsrListener() {
        public void onAsrStop() { events.add("stop"); }
        public void onAsrStart() { events.add("start"); }
        public void onAsrReconnecting() { events.add("reconnecting"); }
        public void onAsrError(AsrResultCode code) { events.add("error " + code.getCode()); }
        public void onAsrVolumeChange(float v) { }
        public void onAsrSilentStart() { events.add("silentStart"); }
        public void onAsrSilentEnd() { }
        public void onAsrNext(AsrResult result, boolean isSentence) {
            NewResult r = result.getResult();
            events.add((isSentence ? "final " : "partial ") + r.getContext() + " | " + r.getTranContent() + " | " + r.getPartial());
        }
        public void onAsrRestart() { events.add("restart"); }
        public void onBluetoothAudioConnected() { }
        public void onBluetoothAudioDisconnected() { }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestDevice.grant(app);
        server = new TranslationServer();
        server.start();
        // as YDRealtime.init builds it
        manager = AsrManager.getInstance(app, "test-app-key", new ASRParams.Builder().transPattern("stream")
                .timeoutStart(5000L).timeoutEnd(60000L).sentenceTimeout(3000L).connectTimeout(600000L)
                .isWaitServerDisconnect(true).build(), listener);
        // These become the from and to fields of the decrypted query that the first test checks.
        manager.setASRLanguage("zh-CHS", "en");
    }

    @After
    public void tearDown() throws Exception {
        manager.destroy();
        server.close();
    }

    /**
     * Hands the 15 s limit to TestDevice.loopUntil and returns its answer; callers wrap it in
     * assertTrue.
     */
    private boolean heard(String event) {
        return TestDevice.loopUntil(() -> events.contains(event), 15_000);
    }

    /**
     * Keeps the events that start with prefix when withPrefix is true, or those that don't when
     * false, in arrival order; heard("final ", true) gives only the sentence results.
     */
    private List<String> heard(String prefix, boolean withPrefix) {
        List<String> found = new ArrayList<>();
        for (String event : new ArrayList<>(events)) if (event.startsWith(prefix) == withPrefix) found.add(event);
        return found;
    }

    @Test
    public void translatesTheInsertedAudioSentenceBySentenceAndStopEndsIt() throws Exception {
        byte[] wav = Files.readAllBytes(TestDevice.wav(new File(app.getCacheDir(), "two.wav"), 300, 800, 600, 500, 400).toPath());
        manager.startConnect();
        assertTrue(heard("start"));
        // Skips the first 44 bytes (the WAV header) and feeds the rest in 6400-byte slices, with
        // Math.min cutting the last one short; a 10,044-byte file would go in as bytes 44–6444 and
        // then 6444–10044.
        for (int at = 44; at < wav.length; at += 6400) manager.insertAudioBytes(Arrays.copyOfRange(wav, at, Math.min(wav.length, at + 6400)));
        manager.stop();
        assertTrue(heard("stop"));
        assertEquals(Arrays.asList("final Sound 1 lasting 0.8 s | [en] Sound 1 lasting 0.8 s | false",
                "final Sound 2 lasting 0.5 s | [en] Sound 2 lasting 0.5 s | false"), heard("final ", true));
        assertTrue(events.contains("partial Sound 1 lasting 0.3 s | [en] Sound 1 lasting 0.3 s | true"));
        assertTrue(events.contains("partial Sound 2 lasting 0.3 s | [en] Sound 2 lasting 0.3 s | true"));
        // Neither setUp nor this test sets rate, channel or format, so their expected values are
        // what the manager sends by default.
        Map<String, String> query = server.queries.get(0);
        assertEquals(Arrays.asList("zh-CHS", "en", "stream", "16000", "1", "wav", "test-app-key"), Arrays.asList(query.get("from"),
                query.get("to"), query.get("transPattern"), query.get("rate"), query.get("channel"), query.get("format"), query.get("appKey")));
        manager.destroy();
    }

    @Test
    public void audioInsertedBeforeTheSocketOpensIsDropped() {
        manager.startConnect();
        // Audio goes in before start is heard, and the server must get no frame of it, so bytes
        // given before the socket opens are dropped rather than queued.
        manager.insertAudioBytes(TestDevice.pcm(0, 600));
        assertTrue(heard("start"));
        assertTrue(server.frames.isEmpty());
        manager.stop();
        assertTrue(heard("stop"));
        assertEquals(Arrays.asList("start", "stop"), events);
    }

    @Test
    public void aConnectThatTimedOutCanBeStartedAgain() throws Exception {
        // NO_RESPONSE leaves the upgrade unanswered, so the 500 ms connectTimeout is what ends the
        // first attempt with "connect timeout".
        server.route("/stream_speech_trans", request -> new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        List<String> failures = Collections.synchronizedList(new ArrayList<>());
        WsManager ws = new WsManager(app, "wss://openapi.example/stream_speech_trans", true,
                new AsrParams(new ASRParams.Builder().connectTimeout(500L).build().params()));
        ws.addStatusListener(new WsStatusListener() {
            public void onOpen(Response response) { }
            public void onMessage(String text) { }
            public void onMessage(okio.ByteString bytes) { }
            public void onReconnect() { }
            public void onClosing(int code, String reason) { }
            public void onClosed(int code, String reason) { }
            public void onFailure(String reason) { failures.add(reason); }
        });
        ws.startConnect();
        assertTrue(TestDevice.loopUntil(() -> failures.contains("connect timeout"), 5_000));
        // A second start after the timeout must reach the server again, giving two recorded paths.
        ws.startConnect();
        assertTrue(TestDevice.loopUntil(() -> server.paths.size() == 2, 5_000));
        ws.stopConnect();
    }

    @Test
    public void withoutRecordPermissionTheListenerGetsThePermissionError() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        manager.startConnect();
        // Checked right after startConnect with no looping, so the permission error must already
        // be delivered by then, with no start before it.
        assertEquals(Collections.singletonList("error " + AsrResultCode.INTERNAL_PERMISSION_ERROR.getCode()), events);
        assertTrue(server.paths.isEmpty());
    }

    @Test
    public void aServerErrorCodeOrAConnectThatKeepsFailingEndsTheSessionWithAnError() {
        // The server sends an errorCode message as soon as the socket opens, and answers the
        // client's close with 1000.
        server.route("/stream_speech_trans", request -> new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                webSocket.send("{\"errorCode\":\"" + AsrResultCode.INVALID_APP_KEY.getCode() + "\"}");
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
            }
        }));
        manager.startConnect();
        assertTrue(heard("error " + AsrResultCode.INVALID_APP_KEY.getCode()));
        assertEquals("start", events.get(0));
        events.clear();
        // Every upgrade now gets HTTP 500, so each connect attempt fails.
        server.route("/stream_speech_trans", request -> new MockResponse().setResponseCode(500));
        manager.startConnect();
        assertTrue(heard("error " + AsrResultCode.INTERNAL_CONNECT_FAILED.getCode()));
        assertEquals(Arrays.asList("reconnecting", "error " + AsrResultCode.INTERNAL_CONNECT_FAILED.getCode()), events);
        // One path from the first session plus five from the second, whose listener heard
        // reconnecting only once before the error.
        assertEquals(1 + 5, server.paths.size());
    }
}
