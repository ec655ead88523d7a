/*
 * Streams audio to a websocket speech service and forwards its replies to an AsrEngineListener.
 * The constructor builds a signed URL once, one WsManager for it, and one status listener that
 * turns socket events into listener callbacks. connect() attaches that listener and opens the
 * socket. Replies are parsed from JSON and either converted with toAsrResult() or reported as a
 * generic error. disconnect() sends an end message before stopping the socket.
 */
package com.youdao.ydasr.asrengine

import android.content.Context

import com.google.gson.Gson
import com.youdao.ydasr.AsrParams
import cj.youdao.ydasr.asrengine.model.AsrResultCode
import com.youdao.ydasr.asrengine.model.NeteaseAsrResult
import com.youdao.ydasr.asrengine.model.NeteaseResultCode
import com.youdao.ydasr.asrengine.utils.AsrLog
import com.youdao.ydasr.asrengine.utils.HmacSHA1
import com.youdao.ydasr.asrengine.utils.md5
import com.youdao.ydasr.common.Consts
import com.youdao.ydasr.common.ws.WsManager
import com.youdao.ydasr.common.ws.WsStatusListener

import okhttp3.Response

import okio.ByteString

@Deprecated("use ZhiYunAsrEngine instead")
class NeteaseAsrEngine(context: Context, asrEngineListener: AsrEngineListener, params: AsrParams) :
    BaseAsrEngine(asrEngineListener, params) {


    private var mWsManager: WsManager
    private val mWsStateListener: WsStatusListener
    private var mUrl: String = ""

    init {
        val appkey = Consts.neteaseAppKey
        // Seconds since the epoch, e.g. 12345 ms gives 12; it is computed once in init, and this
        // class never rebuilds the URL.
        val curtime = System.currentTimeMillis() / 1000
        val signSource = appkey + curtime
        val secret = "YOUR_SECRET"
        // The checksum is md5() of appkey followed by curtime, then passed through HmacSHA1() with
        // secret; curtime also goes into the query.
        val checksum = signSource.md5().HmacSHA1(secret)

        mUrl = "wss://rtasr.example/v1/ws_standard?appkey=${appkey}&curtime=${curtime}&checksum=${checksum}&lan=zh"
        mWsManager = WsManager(context, mUrl)
        mWsStateListener = object : WsStatusListener {

            override fun onOpen(response: Response) {
                mAsrEngineListener.onConnect()
            }

            override fun onFailure(reason: String) {
                // The listener detaches itself on failure, closing and close, which is why
                // connect() adds it again each time.
                mWsManager.removeStatusListener(this)
                mAsrEngineListener.onError(AsrResultCode.INTERNAL_CONNECT_FAILED)
            }

            override fun onMessage(text: String) {
                if (text.isEmpty()) return
                AsrLog.d("Nets:$text")
                val result = Gson().fromJson(text, NeteaseAsrResult::class.java)
                result?.run {
                    // Any code other than success becomes INTERNAL_OTHER_FAILED, so the server's
                    // own code is not passed on.
                    if (this.code != NeteaseResultCode.SUCCESS.code) {
                        mAsrEngineListener.onError(AsrResultCode.INTERNAL_OTHER_FAILED)
                    } else {
                        mAsrEngineListener.onNext(result.toAsrResult())
                    }
                }

            }

            override fun onReconnect() {
                mAsrEngineListener.onReconnect()
            }


            // Closing only detaches; onDisconnect is reported from onClosed.
            override fun onClosing(code: Int, reason: String) {
                mWsManager.removeStatusListener(this)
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

    /**
     * Text sent while the socket is not connected is dropped without notice.
     */
    override fun sendMsg(str: String) {
        if (mWsManager.isWsConnected) {
            mWsManager.sendMessage(str)
        }
    }

    override fun sendMsg(data: ByteArray) {
        if (mWsManager.isWsConnected) {
            mWsManager.sendMessage(ByteString.of(*data))
        }
    }

    override fun disconnect() {
        // Sent before stopConnect() so the end marker goes out ahead of the close.
        val stopMsg = "{\"end\":\"true\"}"
        mWsManager.sendMessage(stopMsg)
        mWsManager.stopConnect()
    }

}
