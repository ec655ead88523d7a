// Stand-in for the audio recorder library com.youdao.audio (served by no registry): AudioRecord
// settings, the same as the cj.youdao.audio stand-in's.
package com.youdao.audio.recorder;

public class AudioRecordConfig extends cj.youdao.audio.recorder.AudioRecordConfig {

    public AudioRecordConfig(int audioSource, int channelConfig, int sampleRateInHz, int audioFormat, int chunkSizeInBytes) {
        super(audioSource, channelConfig, sampleRateInHz, audioFormat, chunkSizeInBytes);
    }
}
