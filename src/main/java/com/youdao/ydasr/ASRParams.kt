package com.youdao.ydasr

/**
 * 识别参数, 由 [Builder] 构建; [params] 给出 [AsrParams] 读取的参数表
 * The audio is 16 kHz mono WAV, as the recorder records it, so rate, format and channel are set
 * for it.
 */
class ASRParams private constructor(private val mParams: Map<String, Any>) {

    /**
     * A new map on every call: setASRLanguage adds to it without changing this object.
     */
    fun params(): MutableMap<String, Any> {
        return HashMap(mParams)
    }

    class Builder {
        private val mParams: MutableMap<String, Any> = hashMapOf(
            AsrParams.RECORD_SIMPLE_RATE to 16000,
            AsrParams.FORMAT to "wav",
            AsrParams.CHANNEL to "1"
        )

        fun transPattern(transPattern: String): Builder = apply { mParams[AsrParams.TRANSPATTERN] = transPattern }

        fun timeoutStart(timeout: Long): Builder = apply { mParams[AsrParams.SILENT_TIMEOUT_START] = timeout }

        fun timeoutEnd(timeout: Long): Builder = apply { mParams[AsrParams.SILENT_TIMEOUT_END] = timeout }

        fun sentenceTimeout(timeout: Long): Builder = apply { mParams[AsrParams.SENTENCE_TIMEOUT] = timeout }

        fun connectTimeout(timeout: Long): Builder = apply { mParams[AsrParams.CONNECT_TIMEOUT] = timeout }

        fun isWaitServerDisconnect(wait: Boolean): Builder = apply { mParams[AsrParams.WAIT_SERVER_DISCONNECT] = wait }

        fun build(): ASRParams {
            return ASRParams(HashMap(mParams))
        }
    }
}
