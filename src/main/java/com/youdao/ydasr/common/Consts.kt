/*
 * Holds shared constants: websocket endpoints for three speech services, plus the key and secret
 * values used when calling them.
 */
package com.youdao.ydasr.common

/**
 * 公共常量池
 */
object Consts {
    /**
     * The query declares raw mono 16 kHz S16LE audio.
     */
    const val ydWsUrl =
        "ws://203.0.113.1:7070/client/ws/speech?content-type=audio/x-raw, layout=(string)interleaved, rate=(int)16000, format=(string)S16LE, channels=(int)1"

    const val neteaseWsUrl = "wss://asr-stream.example/v1/ws_standard?"

    const val zhiyunWsUrl = "wss://speech-api.example/stream_speech_trans?"

    // 识别服务测试key
    const val neteaseAppKey = "YOUR_APP_KEY"
    const val neteaseAppSecret = "YOUR_APP_SECRET"

    const val zhiyunDesKey = "YOUR_DES_KEY"

}
