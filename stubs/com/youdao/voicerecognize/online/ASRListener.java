// Stand-in for the online recognition SDK: the callback of ASRRecognizer.recognize.
package com.youdao.voicerecognize.online;

public interface ASRListener {
    void onResult(ASRResult result, String input, String requestId);

    void onError(ASRErrorCode errorCode, String requestId);
}
