/*
 * Wraps a caller-supplied mutable map of settings, keyed by the string constants below, and
 * exposes each entry as a typed property. Each property casts its entry on first access and caches
 * the result, so the map must be filled before a property is read. Later changes to an
 * already-read key are not seen. The key, language, pattern, rate, format and channel entries have
 * no fallback and throw on first read if absent or of another type. The timeout and wait-flag
 * entries fall back to the defaults here.
 */
package com.youdao.ydasr

class AsrParams(private val mParas: MutableMap<String, Any>) {

    companion object {
        const val APP_KEY = "APP_KEY"
        const val TRANSPATTERN = "transPattern"
        const val FROM = "from"
        const val TO = "to"
        const val RECORD_SIMPLE_RATE = "RECORD_SIMPLE_RATE"
        const val FORMAT = "format"
        const val CHANNEL = "channel"
        const val SILENT_TIMEOUT_START = "SILENT_TIMEOUT_START"
        const val SILENT_TIMEOUT_END = "SILENT_TIMEOUT_END"
        const val SENTENCE_TIMEOUT = "SENTENCE_TIMEOUT"
        const val CONNECT_TIMEOUT = "CONNECT_TIMEOUT"
        const val WAIT_SERVER_DISCONNECT = "WAIT_SERVER_DISCONNECT"

        private const val DEFAULT_SILENT_TIMEOUT_START = 2000L
        /**
         * Evaluates to 120000.
         */
        private const val DEFAULT_SILENT_TIMEOUT_END = 60000L * 2
        private const val DEFAULT_SENTENCE_TIMEOUT = 3000L
        private const val DEFAULT_CONNECT_TIMEOUT = 10000L
        private const val DEFAULT_WAIT_SERVER_DISCONNECT = false
    }

    internal val appKey by lazy { mParas[APP_KEY] as String }
    internal val transPattern by lazy { mParas[TRANSPATTERN] as String }
    internal val from by lazy { mParas[FROM] as String }
    internal val to by lazy { mParas[TO] as String }
    /**
     * The value must be stored as an Int; a Long or String here fails the cast.
     */
    internal val recordRate by lazy { mParas[RECORD_SIMPLE_RATE] as Int }
    internal val format by lazy { mParas[FORMAT] as String }
    internal val channel by lazy { mParas[CHANNEL] as String }
    /**
     * The entry must be a Long: storing the Int 2000 throws ClassCastException, while leaving the
     * key out yields 2000L.
     */
    internal val timeoutStart by lazy { mParas[SILENT_TIMEOUT_START] as Long? ?: DEFAULT_SILENT_TIMEOUT_START }
    internal val timeoutEnd by lazy { mParas[SILENT_TIMEOUT_END] as Long? ?: DEFAULT_SILENT_TIMEOUT_END }
    internal val sentenceTimeout by lazy { mParas[SENTENCE_TIMEOUT] as Long? ?: DEFAULT_SENTENCE_TIMEOUT }
    internal val connectTimeout by lazy { mParas[CONNECT_TIMEOUT] as Long? ?: DEFAULT_CONNECT_TIMEOUT }
    internal val isWaitServerDisconnect by lazy {
        mParas[WAIT_SERVER_DISCONNECT] as Boolean?
            ?: DEFAULT_WAIT_SERVER_DISCONNECT
    }

    /**
     * True only when from, to and transPattern are all present; it checks neither their types nor
     * the app key.
     */
    private fun checkNecessaryParam(): Boolean {
        return mParas.containsKey(FROM)
                && mParas.containsKey(TO)
                && mParas.containsKey(TRANSPATTERN)
    }

    /**
     * Overwrites any existing value for the key, but a property already read keeps its cached
     * value.
     */
    internal fun addParam(key: String, value: Any) {
        mParas[key] = value
    }
}
