/*
 * Holds the settings for ExtAudioRecorder in final fields copied from a Builder. An untouched
 * builder leaves the listener and handler null and uncompressed false, which means AMR recording.
 */
package cn.cj.flutter_yd_sdk.recognize;

import android.os.Handler;

/**
 * What an ExtAudioRecorder is built with: where failures are reported, the handler they are
 * posted on, and whether it writes uncompressed PCM WAV (else AMR through MediaRecorder).
 */
public class AuditRecorderConfiguration {
    private final ExtAudioRecorder.RecorderErrorListener recorderListener;
    /**
     * When this is null, ExtAudioRecorder calls the listener on whichever thread hit the failure,
     * which can be its recording thread.
     */
    private final Handler handler;
    private final boolean uncompressed;

    /**
     * Copies the builder's current values, so builder calls made after build do not change a
     * configuration already built.
     */
    private AuditRecorderConfiguration(Builder builder) {
        this.recorderListener = builder.recorderListener;
        this.handler = builder.handler;
        this.uncompressed = builder.uncompressed;
    }

    public ExtAudioRecorder.RecorderErrorListener getRecorderListener() {
        return recorderListener;
    }

    public Handler getHandler() {
        return handler;
    }

    public boolean isUncompressed() {
        return uncompressed;
    }

    public static class Builder {
        private ExtAudioRecorder.RecorderErrorListener recorderListener;
        private Handler handler;
        private boolean uncompressed;

        public Builder recorderListener(ExtAudioRecorder.RecorderErrorListener recorderListener) {
            this.recorderListener = recorderListener;
            return this;
        }

        public Builder handler(Handler handler) {
            this.handler = handler;
            return this;
        }

        public Builder uncompressed(boolean uncompressed) {
            this.uncompressed = uncompressed;
            return this;
        }

        public AuditRecorderConfiguration build() {
            return new AuditRecorderConfiguration(this);
        }
    }
}
