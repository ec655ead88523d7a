// Stand-in for the audio recorder library (not served by any registry): AudioRecord settings and
// the size of the chunks handed to the listener.
package cj.youdao.audio.recorder;

import android.media.AudioFormat;
import android.media.MediaRecorder;

public class AudioRecordConfig {

    public static final AudioRecordConfig SAMPLE_16K_16BIT = new AudioRecordConfig(MediaRecorder.AudioSource.MIC,
            AudioFormat.CHANNEL_IN_MONO, 16000, AudioFormat.ENCODING_PCM_16BIT, 6400);

    private final int audioSource;
    private final int channelConfig;
    private final int sampleRateInHz;
    private final int audioFormat;
    private final int chunkSizeInBytes;

    public AudioRecordConfig(int audioSource, int channelConfig, int sampleRateInHz, int audioFormat, int chunkSizeInBytes) {
        this.audioSource = audioSource;
        this.channelConfig = channelConfig;
        this.sampleRateInHz = sampleRateInHz;
        this.audioFormat = audioFormat;
        this.chunkSizeInBytes = chunkSizeInBytes;
    }

    public int audioSource() {
        return audioSource;
    }

    public int channelConfig() {
        return channelConfig;
    }

    public int audioFormat() {
        return audioFormat;
    }

    public int chunkSizeInBytes() {
        return chunkSizeInBytes;
    }

    public int sampleRateInHz() {
        return sampleRateInHz;
    }

    public int channelCount() {
        return channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
    }

    public int bitsPerSample() {
        return audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16;
    }
}
