/*
 * Builds a signed websocket URL from AsrParams and AsrConfig, opens it through WsManager, streams
 * queued audio, and turns server replies and socket events into AsrEngineListener callbacks.
 * connect() has to run first, because it builds the URL and creates the manager. Audio frames and
 * the end marker share one ordered buffer, and index marks how much of it has been sent. This lets
 * frames that arrive before the socket opens wait for a later flush. The status listener detaches
 * itself from the manager on failure, closing, closed and non-success replies, and rebuilds the
 * URL when the manager reconnects.
 */
package cj.youdao.ydasr.asrengine

import android.content.Context
import android.text.TextUtils

import cj.youdao.ydasr.AsrConfig
import cj.youdao.ydasr.AsrParams
import cj.youdao.ydasr.asrengine.model.AsrDetailError
import cj.youdao.ydasr.asrengine.model.AsrError
import cj.youdao.ydasr.asrengine.model.AsrErrorMsg
import cj.youdao.ydasr.asrengine.model.AsrResult
import cj.youdao.ydasr.asrengine.model.AsrResultCode
import cj.youdao.ydasr.asrengine.utils.AsrLog
import cj.youdao.ydasr.asrengine.utils.desEncode
import cj.youdao.ydasr.asrengine.utils.packageSignature
import cj.youdao.ydasr.asrengine.utils.sha256
import cj.youdao.ydasr.asrengine.utils.SharedPreferencesUtils
import cj.youdao.ydasr.common.AsrExecutor
import cj.youdao.ydasr.common.Consts
import cj.youdao.ydasr.common.ws.WsManager
import cj.youdao.ydasr.common.ws.WsStatusListener

import com.google.gson.Gson

import java.net.URLEncoder
import java.util.UUID

import okhttp3.Response

import okio.ByteString
import okio.ByteString.Companion.encodeUtf8

class ZhiYunAsrEngine(private val context: Context, asrEngineListener: AsrEngineListener, private val params: AsrParams) : BaseAsrEngine(asrEngineListener, params) {

    private lateinit var mUrl: String
    private var mWsManager: WsManager? = null
    /**
     * Holds audio frames and, last, the end marker, in the order they must reach the server.
     */
    private var mAudioBuffer: MutableList<ByteString> = mutableListOf()
    /**
     * Count of buffer entries already sent; entries below it are never resent, and reset() zeroes
     * it together with the buffer.
     */
    private var index = 0
    /**
     * Set by the first SUCCESS reply; it separates an END_MSG_MISSING that arrives before any
     * result from one that ends a normal session.
     */
    private var hasConnect = false
    private lateinit var host: String


    /**
     * Runs on every connect and reconnect, taking the current time in seconds and a new UUID salt,
     * so each attempt carries a new curtime, salt and sign.
     */
    private fun initUrl() {
        val time = System.currentTimeMillis() / 1000
        val salt = UUID.randomUUID().toString()
        val appKey = params.appKey
        val asrDurationType = params.asrDurationType
        val lang = params.lang
        val packName = context.packageName

        // The salt and time here are the same variables sent as salt and curtime below, so the
        // sign stays consistent with the plain fields.
        val signSource = appKey + salt + time + packName + context.packageSignature()

        // Audio format is fixed at 16000 Hz, one channel, wav.
        var param = "rate=16000" +
                "&channel=1" +
                "&appKey=$appKey" +
                "&asrDurationType=$asrDurationType" +
                "&version=v1" +
                "&sdkVersion=v1" +
                "&sign=${signSource.sha256()}" +
                "&signType=v4" +
                "&salt=$salt" +
                "&curtime=$time" +
                "&format=wav" +
                "&langType=$lang" +
                "&osType=Android"

        // vadHeadSil and vadTailSil come from params.timeoutStart and params.timeoutEnd, and are
        // added only when the config prefers server-side silence detection.
        if (AsrConfig.getInstance().isPriorityUseServerSilent) {
            AsrLog.d("ZhiYunAsrEngine priority use server silent")
            param += "&vadHeadSil=${params.timeoutStart}&vadTailSil=${params.timeoutEnd}"
        }

        if (!AsrConfig.getInstance().isPunctuation) {
            AsrLog.d("ZhiYunAsrEngine set no punctuation")
            param += "&nopunc=1"
        }

        // 额外参数
        val extraParam = AsrConfig.getInstance().extra
        // Joins the extra map as k=v pairs in map iteration order, for example {a=1, b=2} gives
        // "a=1,b=2" after the trailing comma is cut. The result is URL-encoded as one extra value;
        // the one-argument URLEncoder.encode uses the platform default charset.
        if (extraParam != null && !extraParam.isEmpty()) {
            AsrLog.d("ZhiYunAsrEngine set extra size: ${AsrConfig.getInstance().extra!!.size}")
            var extraParamPrintStr = ""
            for ((k, v) in AsrConfig.getInstance().extra!!.entries) {
                extraParamPrintStr = "$extraParamPrintStr$k=$v,"
            }

            if (extraParamPrintStr.isNotEmpty() && extraParamPrintStr.endsWith(",")) {
                extraParamPrintStr = extraParamPrintStr.substring(0, extraParamPrintStr.length - 1)
                param = param + "&extra=${URLEncoder.encode(extraParamPrintStr)}"
            }
        }

        val streamAsrApi = params.streamAsrApi
        host = if (TextUtils.isEmpty(SharedPreferencesUtils.getFasterHost(context))) {
            "${Consts.zhiyunWsUrl}$streamAsrApi"
        } else {
            "wss://${SharedPreferencesUtils.getFasterHost(context)}$streamAsrApi"
        }

        // The test-URL flag forces the default host, overriding any stored faster host.
        if (AsrConfig.getInstance().isTestUrl) {
            host = "${Consts.zhiyunWsUrl}$streamAsrApi"
        }

        // The whole query goes through desEncode as the single s value, followed by et=0; "s=" is
        // joined straight onto host with no separator added here.
        mUrl = host + "s=" + param.desEncode("YOUR_KEY") + "&et=0"
        AsrLog.d("url: $mUrl")
    }

    private val mWsStateListener: WsStatusListener = object : WsStatusListener() {
        override fun onOpen(response: Response) {
            AsrLog.d("ZhiYunAsrEngine connect success")
            mAsrEngineListener.onConnect()
        }

        // A code equal to ASR_SERVER_TIME_OUT is reported as NETWORK_TIMEOUT, and every other
        // failure as NO_NETWORK; both keep the raw code and reason.
        override fun onFailure(code: Int, reason: String) {
            AsrLog.d("ZhiYunAsrEngine connect failed：$reason")
            mWsManager?.removeStatusListener(this)
            if (code == AsrResultCode.ASR_SERVER_TIME_OUT.code.toInt()) {
                mAsrEngineListener.onError(
                    AsrError(
                        AsrDetailError(
                            code.toString(),
                            reason
                        ), AsrErrorMsg.NETWORK_TIMEOUT
                    )
                )
            } else {
                mAsrEngineListener.onError(
                    AsrError(
                        AsrDetailError(
                            code.toString(),
                            reason
                        ), AsrErrorMsg.NO_NETWORK
                    )
                )
            }

        }


        // Empty frames are ignored; others are parsed by Gson into AsrResult and stamped with the
        // requested language before the errorCode is checked.
        override fun onMessage(text: String) {
            if (TextUtils.isEmpty(text)) {
                return
            }
            AsrLog.d("ZhiYunAsrEngine result:$text")

            val result = Gson().fromJson(text, AsrResult::class.java)
            result.lang = params.lang
            if (result != null) {
                when {
                    result.errorCode == AsrResultCode.SUCCESS.code -> {
                        hasConnect = true
                        mAsrEngineListener.onNext(result)
                    }

                    // The server ended the session. Before any SUCCESS this is reported as
                    // ASR_SERVER_ERROR with UNKNOWN. After a SUCCESS, closeCode "1" becomes a
                    // silent-start NO_VOICE error, "2" becomes a silent-end NO_VOICE error, and
                    // any other value becomes a disconnect carrying the requestId.
                    result.errorCode == AsrResultCode.END_MSG_MISSING.code -> {
                        mWsManager?.removeStatusListener(this)
                        if (!hasConnect) {
                            mAsrEngineListener.onError(
                                AsrError(
                                    AsrDetailError(
                                        AsrResultCode.ASR_SERVER_ERROR.code,
                                        AsrResultCode.ASR_SERVER_ERROR.des
                                    ), AsrErrorMsg.UNKNOWN, result.requestId
                                )
                            )
                        } else {
                            if (result.closeCode == "1") {
                                mAsrEngineListener.onError(
                                    AsrError(
                                        AsrDetailError(
                                            AsrResultCode.ASR_SILENT_START.code,
                                            AsrResultCode.ASR_SILENT_START.des
                                        ), AsrErrorMsg.NO_VOICE
                                    )
                                )
                            } else if (result.closeCode == "2") {
                                mAsrEngineListener.onError(
                                    AsrError(
                                        AsrDetailError(
                                            AsrResultCode.ASR_SILENT_END.code,
                                            AsrResultCode.ASR_SILENT_END.des
                                        ), AsrErrorMsg.NO_VOICE
                                    )
                                )
                            } else {
                                mAsrEngineListener.onDisconnect(result.requestId)
                            }
                        }
                    }

                    else -> {
                        mWsManager?.removeStatusListener(this)
                        mAsrEngineListener.onError(toAsrError(result))
                    }
                }
            }
        }

        // Reports a disconnect with onDisconnect's default requestId, because the close frame
        // carries none.
        override fun onClosed(code: Int, reason: String) {
            AsrLog.d("ZhiYunAsrEngine" + "：onClosed")
            mWsManager?.removeStatusListener(this)
            mAsrEngineListener.onDisconnect()
        }

        // Rebuilds the URL with a new salt, time and sign, and possibly a different host. It sets
        // that URL on the manager before telling the engine listener.
        override fun onReconnect() {
            AsrLog.d("ZhiYunAsrEngine" + "：onReconnect")
            initUrl()
            mWsManager?.setUrl(mUrl)
            mAsrEngineListener.onReconnect()
        }

        // Only detaches; no engine callback is made here.
        override fun onClosing(code: Int, reason: String) {
            mWsManager?.removeStatusListener(this)
        }
    }

    /**
     * An empty errorCode maps to INTERNAL_CONNECT_FAILED with NO_NETWORK. Consts.auth_failed maps
     * to AUTH_FAILED with the server's code and msg. Any other code maps to UNKNOWN with the
     * server's code and msg. The requestId is kept in all three.
     */
    private fun toAsrError(result: AsrResult): AsrError {
        AsrLog.d("ZhiYunAsrEngine toAsrError")
        if (TextUtils.isEmpty(result.errorCode)) {
            return AsrError(
                AsrDetailError(
                    AsrResultCode.INTERNAL_CONNECT_FAILED.code,
                    AsrResultCode.INTERNAL_CONNECT_FAILED.des
                )
                , AsrErrorMsg.NO_NETWORK, result.requestId
            )
        }
        return if (result.errorCode == Consts.auth_failed) {
            AsrError(
                AsrDetailError(
                    result.errorCode,
                    result.msg
                )
                , AsrErrorMsg.AUTH_FAILED, result.requestId
            )
        } else {
            AsrError(
                AsrDetailError(
                    result.errorCode,
                    result.msg
                )
                , AsrErrorMsg.UNKNOWN, result.requestId
            )
        }
    }


    /**
     * Creates and starts the manager only on the first call. Later calls rebuild mUrl, but here
     * they neither pass it to the existing manager nor restart it.
     */
    override fun connect()  {
        initUrl()
        if (mWsManager == null) {
            mWsManager = WsManager(context, mUrl, true, params)
            // listen for connection state changes
            mWsManager!!.addStatusListener(mWsStateListener)
            AsrLog.d("ZhiYunAsrEngine" + "   connect : startConnect")
            mWsManager?.startConnect()
        }
    }

    /**
     * Sends a text message when the socket is connected.
     */
    @Synchronized
    override fun sendMsg(str: String) {
        // Text is dropped, not queued, when there is no manager or the socket is not connected.
        if (mWsManager != null && mWsManager!!.isWsConnected()) {
            mWsManager?.sendMessage(str)
        }
    }

    @Synchronized
    override fun sendMsg(data: ByteArray) {
        // Audio is always queued, even before the socket opens, and then a flush is attempted.
        mAudioBuffer.add(ByteString.of(*data))
        AsrLog.d("ZhiYunAsrEngine sendMsg add bytes, length:${mAudioBuffer.size}")
        sendBufferMsg()
    }

    /**
     * Posts the flush to the ASR thread and takes the engine lock again there, because it runs
     * later on another thread. When connected it sends entries from index to the end. For example,
     * size 5 and index 2 sends entries 2, 3 and 4 and leaves index at 5. When not connected
     * nothing is sent and index stays put.
     */
    @Synchronized
    fun sendBufferMsg() {
        AsrExecutor.runOnAsrThread {
            synchronized(this@ZhiYunAsrEngine) {
                if (mWsManager != null && mWsManager!!.isWsConnected()) {
                    AsrLog.d("ZhiYunAsrEngine sendBufferMsg mAudioBuffer.size:${mAudioBuffer.size}  index:${index}")
                    while (index < mAudioBuffer.size) {
                        mWsManager?.sendMessage(mAudioBuffer[index])
                        index++
                    }
                }
            }
        }
    }

    /**
     * Queues the end message and flushes the buffer.
     */
    @Synchronized
    fun sendEndMsg() {
        // The marker is queued after all audio, so it leaves only after every earlier frame is
        // sent.
        mAudioBuffer.add("{\"end\": \"true\"}".encodeUtf8())
        sendBufferMsg()
        AsrLog.e("ZhiYunAsrEngine sendEndMsg")
    }

    /**
     * Clears the buffered audio and the send position.
     */
    @Synchronized
    fun reset() {
        // Discards every queued entry, sent or not, and restarts the send position at zero.
        if (index == mAudioBuffer.size) {
            mAudioBuffer.clear()
            index = 0
        }
        mAudioBuffer.clear()
        index = 0
    }
    /**
     * Closes the connection.
     */
    override fun disconnect() {
        // Does nothing if connect() has never created a manager.
        mWsManager?.stopConnect()
    }

    override fun cancelConnect() {
        AsrLog.d("ZhiYunAsrEngine cancelConnect")
        // Does nothing if connect() has never created a manager.
        mWsManager?.cancelConnect()
    }

}
