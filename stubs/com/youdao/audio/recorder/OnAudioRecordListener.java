// Stand-in for the audio recorder library com.youdao.audio (served by no registry): recorder
// callbacks, called on the recorder's own thread.
package com.youdao.audio.recorder;

import com.youdao.audio.common.AudioChunkWrapper;

public interface OnAudioRecordListener {

    void onReady();

    void onStart();

    void onSilence(long duration);

    void onAudioFrameRecorded(AudioChunkWrapper chunk);

    void onError(int code);

    void onStop();

    void onRelease();
}
