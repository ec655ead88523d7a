// Stand-in for the online recognition SDK: a recognition answer, the texts it found.
package com.youdao.voicerecognize.online;

import java.util.List;

public class ASRResult {
    private final List<String> result;

    ASRResult(List<String> result) {
        this.result = result;
    }

    public boolean success() {
        return result != null;
    }

    public List<String> getResult() {
        return result;
    }
}
