package com.youdao.ydasr;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonObject;
import com.youdao.ydasr.common.Consts;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import cj.youdao.ydasr.SpeechServer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Test stand-in for the speech translation server: the speech server stand-in with
 * {@code /stream_speech_trans} added. It reads the query the app DES-encrypts into {@code s}, computes
 * its sentences from the audio as {@code /stream_asropenapi} does, and answers in the shape
 * {@code AsrResult} parses, then 304 and a close. It translates nothing: {@code tranContent} is the
 * sentence marked with the request's target language.
 */
public class TranslationServer extends SpeechServer {

    /** The queries received (decrypted), in order. */
    public final List<Map<String, String>> queries = Collections.synchronizedList(new ArrayList<>());

    public TranslationServer() {
        route("/stream_speech_trans", request -> new MockResponse().withWebSocketUpgrade(new TranslationSocket(query(request))));
    }

    /** The app's key (its first 8 bytes are also the IV); an unreadable query gives an empty map. */
    private Map<String, String> query(RecordedRequest request) {
        Map<String, String> query = new HashMap<>();
        try {
            byte[] key = Consts.zhiyunDesKey.getBytes(UTF_8);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)),
                    new IvParameterSpec(key, 0, 8));
            byte[] s = Base64.getDecoder().decode(request.getRequestUrl().queryParameter("s"));
            for (String pair : new String(cipher.doFinal(s), UTF_8).split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            query.clear();
        }
        queries.add(query);
        return query;
    }

    class TranslationSocket extends AudioSocket {
        final Map<String, String> query;

        TranslationSocket(Map<String, String> query) {
            this.query = query;
        }

        @Override
        protected void stretch(int index, int bg, int ed, boolean partial) {
            JsonObject result = new JsonObject();
            result.addProperty("context", sentence(index, bg, ed));
            result.addProperty("tranContent", "[" + query.get("to") + "] " + sentence(index, bg, ed));
            result.addProperty("partial", partial);
            result.addProperty("segId", index);
            result.addProperty("bg", bg);
            result.addProperty("eg", ed);
            send("0", result);
        }
    }
}
