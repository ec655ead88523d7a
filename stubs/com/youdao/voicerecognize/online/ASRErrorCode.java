// Stand-in for the online recognition SDK: the error codes the stand-in recognizer gives.
package com.youdao.voicerecognize.online;

public enum ASRErrorCode {
    UNSUPPORTED_VOICE_FORMAT(3001, "unsupported voice format");

    private final int code;
    private final String message;

    ASRErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
