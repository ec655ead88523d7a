// Stand-in for the audio recorder library com.youdao.audio (served by no registry): records the
// microphone into a WAV file and hands each chunk to the listener, through the cj.youdao.audio
// stand-in's recorder. With no silence detection, the silence mode and the temp directory change
// nothing. stop() and release() end the recording and complete the file.
package com.youdao.audio.recorder;

import com.youdao.audio.common.AudioChunkWrapper;
import com.youdao.audio.common.SilenceMode;

import java.io.File;

import cj.youdao.api.audio.AudioTask;

public class AudioDefaultWavFileRecorder {
    private final cj.youdao.audio.recorder.AudioDefaultWavFileRecorder recorder;

    public AudioDefaultWavFileRecorder(AudioRecordConfig config, File file, SilenceDetectorConfig silenceConfig,
                                       SilenceMode silenceMode, File tempDir, final OnAudioRecordListener listener) {
        recorder = new cj.youdao.audio.recorder.AudioDefaultWavFileRecorder(config, file,
                cj.youdao.audio.recorder.SilenceDetectorConfig.NO_SILENCE_CONFIG,
                new cj.youdao.api.audio.OnAudioRecordListener() {
                    @Override
                    public void onReady() {
                        listener.onReady();
                    }

                    @Override
                    public void onStart(AudioTask task) {
                        listener.onStart();
                    }

                    @Override
                    public void onAudioFrameRecorded(AudioTask task, cj.youdao.audio.common.AudioChunkWrapper chunk) {
                        listener.onAudioFrameRecorded(new AudioChunkWrapper(chunk));
                    }

                    @Override
                    public void onSilence(long silenceTime) {
                        listener.onSilence(silenceTime);
                    }

                    @Override
                    public void onError(int errorCode) {
                        listener.onError(errorCode);
                    }

                    @Override
                    public void onStop(AudioTask task) {
                        listener.onStop();
                    }

                    @Override
                    public void onRelease() {
                        listener.onRelease();
                    }
                });
    }

    public void start() {
        recorder.start();
    }

    public void stop() {
        recorder.stop();
    }

    public void release() {
        recorder.release();
    }
}
