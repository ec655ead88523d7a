// Stand-in for the audio recorder library com.youdao.audio (served by no registry): silence
// detection settings; only "no silence detection" is used.
package com.youdao.audio.recorder;

public class SilenceDetectorConfig {

    public static final SilenceDetectorConfig NO_SILENCE_CONFIG = new SilenceDetectorConfig();

    private SilenceDetectorConfig() {
    }
}
