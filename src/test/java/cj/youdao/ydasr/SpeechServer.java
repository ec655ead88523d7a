package cj.youdao.ydasr;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

/**
 * Test stand-in for the speech server: TLS on 127.0.0.1:443 for the names in {@link #HOSTS}
 * (mapped by src/test/resources/hosts). It answers {@code /v1/domains} with itself and
 * {@code /stream_asropenapi} with sentences computed from the audio it receives: one per stretch of
 * sound between silences ({@link Stretches}). It recognises no speech. Other paths can be added
 * with {@link #route}. Its certificate is trusted through the javax.net.ssl.trustStore properties,
 * so start it before the app builds its HTTP clients.
 */
public class SpeechServer implements Closeable {

    public static final String[] HOSTS = {"localhost", "openapi.youdao.com", "openapi.example"};
    /** The domain that /v1/domains hands out. */
    public static final String DOMAIN = "localhost";

    private final Map<String, Function<RecordedRequest, MockResponse>> routes = new LinkedHashMap<>();
    private MockWebServer server;
    /** Paths of the requests received, and the sizes of the binary frames received, in order. */
    public final List<String> paths = Collections.synchronizedList(new ArrayList<>());
    public final List<Integer> frames = Collections.synchronizedList(new ArrayList<>());

    public SpeechServer() {
        route("/v1/domains", request -> new MockResponse().setHeader("Content-Type", "application/json")
                .setBody("{\"errorCode\":0,\"result\":[{\"productId\":9,\"domain\":[\"" + DOMAIN + "\"]}]}"));
        route("/stream_asropenapi", request -> new MockResponse().withWebSocketUpgrade(new RecognitionSocket()));
    }

    /** Answers requests whose path starts with the prefix; a later route for a prefix replaces it. */
    public SpeechServer route(String pathPrefix, Function<RecordedRequest, MockResponse> handler) {
        routes.put(pathPrefix, handler);
        return this;
    }

    public SpeechServer start() throws IOException {
        HeldCertificate certificate = certificate();
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            server = new MockWebServer();
            server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                    .sslSocketFactory(), false);
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    String path = request.getPath();
                    paths.add(path);
                    for (Map.Entry<String, Function<RecordedRequest, MockResponse>> route : routes.entrySet()) {
                        if (path != null && path.startsWith(route.getKey())) {
                            return route.getValue().apply(request);
                        }
                    }
                    return new MockResponse().setResponseCode(404);
                }
            });
            try {
                server.start(InetAddress.getByName("127.0.0.1"), 443);
                return this;
            } catch (BindException busy) { // another test run holds the port: wait for it
                if (System.currentTimeMillis() > deadline) throw busy;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
    }

    public String url() {
        return "https://" + DOMAIN + "/";
    }

    @Override
    public void close() throws IOException {
        if (server != null) server.shutdown();
    }

    /** One certificate per JVM (kept in a system property, as sandboxes have their own classes). */
    private static synchronized HeldCertificate certificate() throws IOException {
        String pem = System.getProperty("speech.server.pem");
        if (pem != null) return HeldCertificate.decode(pem);
        HeldCertificate.Builder builder = new HeldCertificate.Builder();
        for (String host : HOSTS) builder.addSubjectAlternativeName(host);
        HeldCertificate certificate = builder.build();
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("speech-server", certificate.certificate());
            File file = File.createTempFile("speech-server", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                store.store(out, "changeit".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        System.setProperty("speech.server.pem", certificate.certificatePem() + certificate.privateKeyPkcs8Pem());
        return certificate;
    }

    /** The sentence text for a stretch: which one it is and how long it lasts. */
    public static String sentence(int index, int bgMs, int edMs) {
        return String.format(Locale.ROOT, "Sound %d lasting %.1f s", index + 1, (edMs - bgMs) / 1000.0);
    }

    /**
     * Splits 16 kHz 16-bit mono PCM (a leading WAV header is skipped) into stretches of sound
     * between silences of at least {@link #SILENCE_MS}. The listener hears each open stretch after
     * every frame (partial) and once more when silence or the end closes it (final).
     */
    public static class Stretches {
        public interface Listener {
            void stretch(int index, int bgMs, int edMs, boolean partial);
        }

        static final int WINDOW_SAMPLES = 320; // 20 ms
        static final int LOUD = 1000;
        public static final int SILENCE_MS = 300;

        private final Listener listener;
        private byte[] rest = new byte[0];
        private long samples;
        private int count;
        private int open = -1;
        private int bg;
        private int ed;

        public Stretches(Listener listener) {
            this.listener = listener;
        }

        public void feed(byte[] frame) {
            int from = 0;
            if (frame.length > 44 && new String(frame, 0, 4).equals("RIFF") && new String(frame, 8, 4).equals("WAVE")) {
                from = 12;
                while (from + 8 <= frame.length && !new String(frame, from, 4).equals("data")) {
                    from += 8 + (frame[from + 4] & 0xff | (frame[from + 5] & 0xff) << 8 | (frame[from + 6] & 0xff) << 16);
                }
                from = Math.min(frame.length, from + 8);
            }
            byte[] pcm = new byte[rest.length + frame.length - from];
            System.arraycopy(rest, 0, pcm, 0, rest.length);
            System.arraycopy(frame, from, pcm, rest.length, frame.length - from);
            int windowBytes = WINDOW_SAMPLES * 2;
            int at = 0;
            for (; at + windowBytes <= pcm.length; at += windowBytes) window(pcm, at, windowBytes);
            rest = java.util.Arrays.copyOfRange(pcm, at, pcm.length);
            if (open >= 0) listener.stretch(open, bg, ed, true);
        }

        public void end() {
            if (rest.length > 1) window(rest, 0, rest.length & ~1);
            rest = new byte[0];
            if (open >= 0) listener.stretch(open, bg, ed, false);
            open = -1;
        }

        private void window(byte[] pcm, int at, int length) {
            int max = 0;
            for (int i = at; i < at + length; i += 2) {
                max = Math.max(max, Math.abs((short) (pcm[i] & 0xff | pcm[i + 1] << 8)));
            }
            int startMs = (int) (samples / 16);
            samples += length / 2;
            int endMs = (int) (samples / 16);
            if (max >= LOUD) {
                if (open < 0) {
                    open = count++;
                    bg = startMs;
                }
                ed = endMs;
            } else if (open >= 0 && endMs - ed >= SILENCE_MS) {
                listener.stretch(open, bg, ed, false);
                open = -1;
            }
        }
    }

    /** A socket that takes audio frames and the end message {"end": "true"}; subclasses shape the results. */
    protected abstract class AudioSocket extends WebSocketListener {
        final String requestId = UUID.randomUUID().toString();
        final Stretches stretches = new Stretches(this::stretch);
        WebSocket socket;

        /** Sends the result for a stretch of sound, partial while it is open. */
        protected abstract void stretch(int index, int bg, int ed, boolean partial);

        protected void send(String errorCode, JsonElement result) {
            JsonObject message = new JsonObject();
            message.addProperty("errorCode", errorCode);
            message.addProperty("action", "recognition");
            message.addProperty("requestId", requestId);
            if (result != null) message.add("result", result);
            socket.send(message.toString());
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
        }

        /** Audio, or the end message, which the client sends as a binary frame too. */
        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            if (bytes.size() < 40 && bytes.startsWith(ByteString.encodeUtf8("{"))) {
                onMessage(webSocket, bytes.utf8());
                return;
            }
            frames.add(bytes.size());
            stretches.feed(bytes.toByteArray());
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            JsonObject message = JsonParser.parseString(text).getAsJsonObject();
            if (message.has("end") && "true".equals(message.get("end").getAsString())) {
                stretches.end();
                send("304", null);
                webSocket.close(1000, "end");
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }
    }

    /** /stream_asropenapi: results in the shape ZhiYunAsrEngine parses, then 304 and a close. */
    class RecognitionSocket extends AudioSocket {
        @Override
        protected void stretch(int index, int bg, int ed, boolean partial) {
            JsonObject st = new JsonObject();
            st.addProperty("sentence", sentence(index, bg, ed));
            st.addProperty("partial", partial);
            st.addProperty("bg", bg);
            st.addProperty("ed", ed);
            st.addProperty("type", 0);
            JsonObject result = new JsonObject();
            result.add("st", st);
            result.addProperty("seg_id", index);
            JsonArray results = new JsonArray();
            results.add(result);
            send("0", results);
        }
    }
}
