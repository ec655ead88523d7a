// Stand-in for the audio recorder library (not served by any registry): silence detection settings;
// only "no silence detection" is used.
package cj.youdao.audio.recorder;

public class SilenceDetectorConfig {

    public static final SilenceDetectorConfig NO_SILENCE_CONFIG = new SilenceDetectorConfig();

    private SilenceDetectorConfig() {
    }
}
