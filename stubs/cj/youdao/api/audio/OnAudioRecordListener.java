// Stand-in for the audio recorder library (not served by any registry): recorder callbacks,
// called on the recorder's own thread.
package cj.youdao.api.audio;

import cj.youdao.audio.common.AudioChunkWrapper;

public interface OnAudioRecordListener {

    void onReady();

    void onStart(AudioTask task);

    void onAudioFrameRecorded(AudioTask task, AudioChunkWrapper chunk);

    void onSilence(long silenceTime);

    void onError(int errorCode);

    void onStop(AudioTask task);

    void onRelease();
}
