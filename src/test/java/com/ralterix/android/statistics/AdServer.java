// Stand-in for the ad server (an outside ad service), for runs and tests only: on 127.0.0.1, it
// answers each AdApiService path with an ApiResponse from adserver.json (the business id, the
// OAIDs it blacklists, the ads) and keeps the JSON fields of every request it is sent. It also
// serves the splash ad's images: plain placeholders, one solid colour each, made at start.
package com.ralterix.android.statistics;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class AdServer extends Dispatcher {
    /** A request the server got: its path and the JSON fields AdInterceptor wrote. */
    public static final class Sent {
        public final String path;
        public final Map<String, String> fields;

        Sent(String path, Map<String, String> fields) {
            this.path = path;
            this.fields = fields;
        }

        @Override
        public String toString() {
            return path + " " + fields;
        }
    }

    private static AdServer instance;

    /** The colours of the splash ad's images img/1.png to img/3.png. */
    private static final int[] IMAGE_COLOURS = {0xFF1565C0, 0xFFF9A825, 0xFF2E7D32};

    private final Gson gson = new Gson();
    private final List<Sent> sent = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private volatile JsonObject data;
    private String url;

    private AdServer() throws IOException {
        data = load();
        for (int i = 0; i < IMAGE_COLOURS.length; i++) {
            int[] pixels = new int[90 * 160];
            Arrays.fill(pixels, IMAGE_COLOURS[i]);
            BufferedImage image = new BufferedImage(90, 160, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, 90, 160, pixels, 0, 90);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            images.put("img/" + (i + 1) + ".png", png.toByteArray());
        }
    }

    private JsonObject load() {
        try (InputStreamReader reader = new InputStreamReader(
                AdServer.class.getResourceAsStream("/adserver.json"), StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, JsonObject.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the server once and points the app at it (system property "ad.server.url", read when
     * the app's client is first built, so call this before AdSdk.init).
     */
    public static synchronized AdServer start() throws IOException {
        if (instance == null) {
            AdServer server = new AdServer();
            MockWebServer web = new MockWebServer();
            web.setDispatcher(server);
            web.start(InetAddress.getByName("127.0.0.1"), 0);
            server.url = "http://127.0.0.1:" + web.getPort() + "/";
            System.setProperty("ad.server.url", server.url);
            instance = server;
        }
        return instance;
    }

    public String businessId() {
        return data.get("businessId").getAsString();
    }

    public String blackOaid() {
        return data.getAsJsonArray("blackOaids").get(0).getAsString();
    }

    public synchronized List<Sent> sent() {
        return new ArrayList<>(sent);
    }

    /** The fields of the last request sent to path, or null. */
    public synchronized Map<String, String> last(String path) {
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).path.equals(path)) {
                return sent.get(i).fields;
            }
        }
        return null;
    }

    /** Forgets the requests and undoes {@link #answer}. */
    public synchronized void clear() {
        sent.clear();
        data = load();
    }

    /** Makes the answer to path carry field = value until the next {@link #clear}. */
    public synchronized void answer(String path, String field, String value) {
        JsonObject changed = data.deepCopy();
        changed.getAsJsonObject("data").getAsJsonObject(path).addProperty(field, value);
        data = changed;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath().substring(1);
        if (images.containsKey(path)) {
            return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(images.get(path)));
        }
        Map<String, String> fields = gson.fromJson(request.getBody().readUtf8(),
                new TypeToken<HashMap<String, String>>() {}.getType());
        if (fields == null) {
            fields = new HashMap<>();
        }
        synchronized (this) {
            sent.add(new Sent(path, fields));
        }
        JsonElement answer;
        String oaid = fields.get("oaid") == null ? "" : URLDecoder.decode(fields.get("oaid"), StandardCharsets.UTF_8);
        String black = data.getAsJsonArray("blackOaids").contains(gson.toJsonTree(oaid)) ? "1" : "0";
        switch (path) {
            case "v5/ad/getAdSwitchV7":
                JsonObject config = data.getAsJsonObject("data").getAsJsonObject(path).deepCopy();
                config.addProperty("isBlack", black);
                config.addProperty("businessId", businessId());
                answer = config;
                break;
            case "v5/ad/oaidOrSerialIdBlackV7":
                JsonObject blackBean = new JsonObject();
                blackBean.addProperty("isBlack", black);
                answer = blackBean;
                break;
            case "v5/report/launch":
                JsonObject launch = new JsonObject();
                launch.addProperty("businessId", businessId());
                answer = launch;
                break;
            case "v5/app/ad/randomAdSplash":
                JsonObject splash = data.getAsJsonObject("data").getAsJsonObject(path).deepCopy();
                for (String image : new String[] {"img1_url", "img2_url", "img3_url"}) {
                    splash.addProperty(image, url + splash.get(image).getAsString());
                }
                answer = splash;
                break;
            default:
                if (!data.getAsJsonObject("data").has(path)) {
                    return new MockResponse().setResponseCode(404);
                }
                answer = data.getAsJsonObject("data").get(path);
        }
        JsonObject response = new JsonObject();
        response.addProperty("code", 200);
        response.addProperty("msg", "success");
        response.add("data", answer == null ? JsonNull.INSTANCE : answer);
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(response));
    }
}
