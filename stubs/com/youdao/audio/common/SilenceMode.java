// Stand-in for the audio recorder library com.youdao.audio (served by no registry): what the
// recorder does with silent frames; only "keep every frame" is used.
package com.youdao.audio.common;

public enum SilenceMode {
    SILENCE_MODE_WITCHOUT_SILENCE_FRAME_STRICTLY
}
