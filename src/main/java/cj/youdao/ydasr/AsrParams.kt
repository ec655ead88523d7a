/*
 * Wraps a caller-supplied map of recognition settings and turns it into typed values with
 * defaults. The constructor rejects a map without a String LANG entry. Every other setting is read
 * lazily on first access by casting its map entry and falling back to a built-in default. Silence
 * timeouts try the forced value first, then the legacy clamped value, then the default. Each lazy
 * value is cached once read, so addParam only affects settings not yet accessed.
 */
package cj.youdao.ydasr

/**
 * Keeps a reference to the given map itself, so addParam writes into that same map object.
 */
class AsrParams(private val mParas: MutableMap<String, Any?>) {

    companion object {

        const val STREAM_ASR_API = "STREAM_ASR_API"

        // 是否在session结束时等待服务器断开连接回调
        private const val WAIT_SERVER_DISCONNECT = "WAIT_SERVER_DISCONNECT"

        const val LANG = "LANG"
        const val APP_KEY = "APP_KEY"

        @Suppress("unused")
        @Deprecated("这个设置项限制逻辑有问题，切勿使用，仅为了兼容旧版api")
        const val SILENT_TIMEOUT_START = "SILENT_TIMEOUT_START"

        @Suppress("unused")
        @Deprecated("这个设置项限制逻辑有问题，切勿使用，仅为了兼容旧版api")
        const val SILENT_TIMEOUT_END = "SILENT_TIMEOUT_END"

        //强制设置起点、终点静默时间，此时SDK内置的静默时间限制条件失效，
        //请自行传入合适的静默时间
        const val FORCE_SILENT_TIMEOUT_START = "SILENT_TIMEOUT_START"
        /**
         * Both FORCE_ keys have the same strings as the deprecated keys, so timeoutStart and
         * internalTimeoutStart read one map entry, and a Long stored there is returned unclamped
         * by the forced branch.
         */
        const val FORCE_SILENT_TIMEOUT_END = "SILENT_TIMEOUT_END"

        const val SENTENCE_TIMEOUT = "SENTENCE_TIMEOUT"

        // whether enable recording during asr, default is not
        const val RECORD_FILE_PATH = "RECORD_FILE_PATH"
        const val RECORD_FILE_NAME = "RECORD_FILE_NAME"

        const val CONNECT_TIMEOUT = "CONNECT_TIMEOUT"

        const val ASR_DURATION_TYPE_LONG = "long"
        const val ASR_DURATION_TYPE_SHORT = "short"
        const val ASR_DURATION_TYPE = "ASR_DURATION_TYPE"

        // 起点、终点静默最小和最大时间(毫秒)
        @Deprecated("这个设置项限制逻辑有问题，切勿使用，仅为了兼容旧版api")
        private const val MIN_SILENT_TIMEOUT_START_END = 100L
        @Deprecated("这个设置项限制逻辑有问题，切勿使用，仅为了兼容旧版api")
        private const val MAX_SILENT_TIMEOUT_START_END = 10000L
        private const val DEFAULT_SILENT_TIMEOUT_START = 2000L
        private const val DEFAULT_SILENT_TIMEOUT_END = 120000L

        private const val DEFAULT_SENTENCE_TIMEOUT = 3000L

        private const val DEFAULT_CONNECT_TIMEOUT = 10000L

        private const val DEFAULT_ASR_DURATION_TYPE = ASR_DURATION_TYPE_LONG

        // 默认等待服务器断开连接回调
        private const val DEFAULT_WAIT_SERVER_DISCONNECT = true
    }

    internal val lang: String

    init {
        if (!checkNecessaryParam())
            throw IllegalArgumentException("Asr params must contain key AsrParams.LANG")

        // This cast cannot fail, because init has already confirmed that the entry is a String.
        lang = mParas[LANG] as String
    }

    internal val appKey by lazy {
        // This is a hard cast, so a missing or non-String APP_KEY throws on first access rather
        // than at construction.
        mParas[APP_KEY] as String
    }

    /**
     *  起点静默时间，默认2000毫秒
     */
    internal val timeoutStart by lazy {
        (mParas[FORCE_SILENT_TIMEOUT_START] as? Long)
            ?: internalTimeoutStart
            ?: DEFAULT_SILENT_TIMEOUT_START
    }

    /**
     * 对外的开放灵活配置参数，客户端使用时切勿使用，之前的处理值，在限制逻辑有问题
     */
    @Deprecated("这个设置项限制逻辑有问题，切勿使用，仅为了兼容旧版api")
    internal val internalTimeoutStart by lazy {
        (mParas[SILENT_TIMEOUT_START] as? Long)?.let {
            // Clamps the value into 100..10000: for example, 20000 becomes 10000, 50 becomes 100
            // and 500 is kept. An Int entry fails the as? Long cast and yields null, so the
            // default applies instead.
            var value = it
            if (value > MAX_SILENT_TIMEOUT_START_END) value = MAX_SILENT_TIMEOUT_START_END
            value.takeIf { v -> v >= MIN_SILENT_TIMEOUT_START_END } ?: MIN_SILENT_TIMEOUT_START_END
        }
    }

    internal val asrDurationType by lazy {
        mParas[ASR_DURATION_TYPE] as String? ?: DEFAULT_ASR_DURATION_TYPE
    }

    internal val timeoutEnd by lazy {
        (mParas[FORCE_SILENT_TIMEOUT_END] as? Long)
            ?: internalTimeoutEnd
            ?: DEFAULT_SILENT_TIMEOUT_END
    }

    /**
     * 对外的开放灵活配置参数，客户端使用时切勿使用，之前的处理值，在限制逻辑有问题
     */
    @Deprecated("这个设置项限制逻辑有问题，切勿使用，仅为了兼容旧版api")
    internal val internalTimeoutEnd by lazy {
        (mParas[SILENT_TIMEOUT_END] as? Long)?.let {
            var value = it
            if (value > MAX_SILENT_TIMEOUT_START_END) value = MAX_SILENT_TIMEOUT_START_END
            value.takeIf { v -> v >= MIN_SILENT_TIMEOUT_START_END } ?: MIN_SILENT_TIMEOUT_START_END
        }
    }

    internal val sentenceTimeout by lazy {
        // Unlike the as? casts used for the timeouts, this cast throws ClassCastException when the
        // entry is present but is not a Long, for example an Int.
        mParas[SENTENCE_TIMEOUT] as Long? ?: DEFAULT_SENTENCE_TIMEOUT
    }

    internal val recordFilePath by lazy {
        mParas[RECORD_FILE_PATH] as String? ?: ""
    }

    internal val recordFileName by lazy {
        mParas[RECORD_FILE_NAME] as String? ?: ""
    }

    internal val connectTimeout by lazy {
        mParas[CONNECT_TIMEOUT] as Long? ?: DEFAULT_CONNECT_TIMEOUT
    }

    internal val isWaitServerDisconnect by lazy {
        mParas[WAIT_SERVER_DISCONNECT] as Boolean? ?: DEFAULT_WAIT_SERVER_DISCONNECT
    }

    // STREAM接口路径，默认stream_asropenapi
    internal val streamAsrApi: String by lazy {
        "/${mParas[STREAM_ASR_API] as? String ?: "stream_asropenapi"}?"
    }

    private fun checkNecessaryParam(): Boolean {
        return mParas.containsKey(LANG) && mParas[LANG] is String
    }

    internal fun addParam(key: String, value: Any) {
        mParas[key] = value
    }
}
