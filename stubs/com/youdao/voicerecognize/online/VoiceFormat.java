// Stand-in for the online recognition SDK: the audio formats a request may carry.
package com.youdao.voicerecognize.online;

public enum VoiceFormat {
    WAV
}
