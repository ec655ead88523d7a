// Stand-in for the online recognition SDK's recognizer (its cloud service can't be had here).
// recognize decodes the base64 WAV and answers, on the caller's thread, with what the audio
// holds: how many stretches of sound and how long they are; data that is not a 16-bit PCM WAV
// gets UNSUPPORTED_VOICE_FORMAT.
package com.youdao.voicerecognize.online;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Locale;

public class ASRRecognizer {
    /** Mean absolute amplitude above which a 10 ms frame counts as sound. */
    private static final int SOUND_LEVEL = 500;
    /** Silent frames that end a stretch of sound. */
    private static final int GAP_FRAMES = 20;

    private final ASRParameters parameters;

    private ASRRecognizer(ASRParameters parameters) {
        this.parameters = parameters;
    }

    public static ASRRecognizer getInstance(ASRParameters parameters) {
        return new ASRRecognizer(parameters);
    }

    public void recognize(String base64, ASRListener listener, String requestId) {
        byte[] wav;
        try {
            wav = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            wav = new byte[0];
        }
        String text = describe(wav);
        if (text == null) {
            listener.onError(ASRErrorCode.UNSUPPORTED_VOICE_FORMAT, requestId);
            return;
        }
        listener.onResult(new ASRResult(Collections.singletonList(text)), parameters.source, requestId);
    }

    /** What the WAV holds, or null when it is not a 16-bit PCM WAV. */
    private static String describe(byte[] wav) {
        ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.length < 12 || in.getInt(0) != 0x46464952 || in.getInt(8) != 0x45564157) {
            return null;
        }
        int channels = 0, rate = 0, bits = 0, pos = 12;
        while (pos + 8 <= wav.length) {
            int id = in.getInt(pos), size = in.getInt(pos + 4);
            pos += 8;
            if (id == 0x20746d66 && size >= 16 && pos + 16 <= wav.length) { // "fmt "
                channels = in.getShort(pos + 2);
                rate = in.getInt(pos + 4);
                bits = in.getShort(pos + 14);
            } else if (id == 0x61746164) { // "data"
                if (bits != 16 || channels < 1 || rate <= 0) {
                    return null;
                }
                int end = (int) Math.min(wav.length, pos + (size & 0xffffffffL));
                return describe(in, pos, end, channels, rate);
            }
            pos += size + (size & 1);
        }
        return null;
    }

    private static String describe(ByteBuffer in, int start, int end, int channels, int rate) {
        int frameBytes = rate / 100 * channels * 2;
        int frames = (end - start) / frameBytes, stretches = 0, soundFrames = 0, silent = GAP_FRAMES;
        for (int f = 0; f < frames; f++) {
            long sum = 0;
            for (int p = start + f * frameBytes; p < start + (f + 1) * frameBytes; p += 2) {
                sum += Math.abs(in.getShort(p));
            }
            if (sum / (frameBytes / 2) > SOUND_LEVEL) {
                if (silent >= GAP_FRAMES) {
                    stretches++;
                }
                soundFrames++;
                silent = 0;
            } else {
                silent++;
            }
        }
        return String.format(Locale.ROOT, "%d stretch(es) of sound, %.1f s of %.1f s",
                stretches, soundFrames / 100.0, (end - start) / (double) (rate * channels * 2));
    }
}
