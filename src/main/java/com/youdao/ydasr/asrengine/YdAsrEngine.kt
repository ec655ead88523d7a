/*
 * Streams raw audio to a websocket recognizer and hands its JSON replies to an AsrEngineListener.
 * The URL's query tells the server what audio to expect: 16000 Hz, signed 16-bit little-endian,
 * one channel, interleaved. One WsManager and one status listener are made in init. connect()
 * attaches the listener and opens the socket. On open the listener first reports onConnect and
 * then sends a language message. disconnect() sends an end-of-stream text marker before stopping.
 */
package com.youdao.ydasr.asrengine

import android.content.Context

import com.google.gson.Gson
import com.youdao.ydasr.AsrParams
import com.youdao.ydasr.asrengine.model.AsrResult
import cj.youdao.ydasr.asrengine.model.AsrResultCode
import com.youdao.ydasr.asrengine.utils.AsrLog
import com.youdao.ydasr.common.ws.WsManager
import com.youdao.ydasr.common.ws.WsStatusListener

import okhttp3.Response

import okio.ByteString

@Deprecated("use ZhiYunAsrEngine instead")
class YdAsrEngine(context: Context, asrEngineListener: AsrEngineListener, params: AsrParams) :
    BaseAsrEngine(asrEngineListener, params) {

    private var mWsManager: WsManager
    private val mWsStateListener: WsStatusListener
    private var mUrl = "ws://203.0.113.10:7070/client/ws/speech?content-type=audio/x-raw, layout=(string)interleaved, rate=(int)16000, format=(string)S16LE, channels=(int)1"

    init {

        mWsManager = WsManager(context, mUrl)
        mWsStateListener = object : WsStatusListener {
            override fun onOpen(response: Response) {
                mAsrEngineListener.onConnect()
                // Only the exact value "zh-CHS" selects Chinese; every other value, null included,
                // sends the English setting.
                val msg = when (params.from) {
                    "zh-CHS" -> {
                        "{\"lang\":\"zh\"}"
                    }
                    else -> {
                        "{\"lang\":\"en\"}"
                    }
                }
                mWsManager.sendMessage(msg)
            }

            override fun onFailure(reason: String) {
                mWsManager.removeStatusListener(this)
                mAsrEngineListener.onError(AsrResultCode.INTERNAL_CONNECT_FAILED)
            }

            override fun onMessage(text: String) {
                AsrLog.d("Yd:$text")
                val from = params.from
                // Gson yields null for empty input, in which case the message is skipped.
                val result = Gson().fromJson(text, AsrResult::class.java) ?: return
                // Success is the string "0"; a missing errorCode (null) also counts as failure.
                if (result.errorCode != "0") {
                    mAsrEngineListener.onError(AsrResultCode.INTERNAL_OTHER_FAILED)
                } else {
                    mAsrEngineListener.onNext(result)
                }
            }

            // Unlike onClosing in NeteaseAsrEngine and ZhiYunAsrEngine, this one reports
            // onDisconnect as well as detaching.
            override fun onClosing(code: Int, reason: String) {
                AsrLog.d("websocket closing")
                mWsManager.removeStatusListener(this)
                mAsrEngineListener.onDisconnect()
            }

            override fun onReconnect() {
                AsrLog.d("websocket reconnect")
                mAsrEngineListener.onReconnect()
            }

            override fun onClosed(code: Int, reason: String) {
                mWsManager.removeStatusListener(this)
                mAsrEngineListener.onDisconnect()
            }

        }

    }

    override fun connect() {
        mWsManager.addStatusListener(mWsStateListener)
        mWsManager.startConnect()
    }

    override fun sendMsg(str: String) {
        if (mWsManager.isWsConnected) {
            mWsManager.sendMessage(str)
        }
    }

    /**
     * The audio bytes are copied into a ByteString; frames sent before the socket is connected are
     * dropped.
     */
    override fun sendMsg(data: ByteArray) {
        if (mWsManager.isWsConnected) {
            mWsManager.sendMessage(ByteString.of(*data))
        }
    }

    override fun disconnect() {
        // Plain-text end-of-stream marker, sent ahead of stopConnect().
        val stopMsg = "YOUDAO_ASR_EOS"
        mWsManager.sendMessage(stopMsg)
        mWsManager.stopConnect()
    }

}
