/*
 * Runs a streaming speech recognition and translation session over a websocket whose query is
 * signed and encrypted. The WsManager is created on the first connect() from a URL built by
 * initUrl(), and the same status listener is attached on every connect. Incoming JSON is parsed
 * into AsrResult and tagged with the source language. Each result then goes on as a result, a
 * disconnect or a mapped error. On reconnect a fresh URL replaces the old one in the manager, and
 * disconnect() sends an end message before stopping.
 */
package com.youdao.ydasr.asrengine

import android.content.Context

import com.google.gson.Gson
import com.youdao.ydasr.AsrParams
import com.youdao.ydasr.asrengine.model.AsrResult
import cj.youdao.ydasr.asrengine.model.AsrResultCode
import com.youdao.ydasr.asrengine.utils.AsrLog
import com.youdao.ydasr.asrengine.utils.desEncode
import com.youdao.ydasr.asrengine.utils.packageSignature
import com.youdao.ydasr.asrengine.utils.sha256
import com.youdao.ydasr.common.Consts
import com.youdao.ydasr.common.ws.WsManager
import com.youdao.ydasr.common.ws.WsStatusListener

import java.util.UUID

import okhttp3.Response

import okio.ByteString
import okio.ByteString.Companion.encodeUtf8

class ZhiYunAsrEngine(context: Context, asrEngineListener: AsrEngineListener, params: AsrParams) :
    BaseAsrEngine(asrEngineListener, params) {

    /**
     * Null until the first connect(), so sendMsg and disconnect do nothing before then.
     */
    private var mWsManager: WsManager? = null
    private val mWsStateListener: WsStatusListener
    /**
     * Set only by initUrl(); reading it earlier throws because it is lateinit.
     */
    private lateinit var mUrl: String
    private val context: Context
    private val params: AsrParams


    init {
        this.context = context
        this.params = params
        mWsStateListener = object : WsStatusListener {
            override fun onOpen(response: Response) {
                mAsrEngineListener.onConnect()
            }

            override fun onFailure(reason: String) {
                mWsManager?.removeStatusListener(this)
                mAsrEngineListener.onError(AsrResultCode.INTERNAL_CONNECT_FAILED)
            }

            override fun onMessage(text: String) {
                if (text.isEmpty()) return
                AsrLog.d("Zhiyun:$text")
                val result = Gson().fromJson(text, AsrResult::class.java)
                // lang always comes from params.from, whatever the reply held.
                result?.lang = this@ZhiYunAsrEngine.params.from
                if (result != null) {
                    val code = result.errorCode
                    if (code == AsrResultCode.SUCCESS.code) {
                        mAsrEngineListener.onNext(result)
                    } else if (code == AsrResultCode.END_MSG_MISSING.code) {
                        mWsManager?.removeStatusListener(this)
                        mAsrEngineListener.onDisconnect()
                    } else {
                        // Any other code detaches the listener and reports the code as mapped by
                        // getEnumByCode().
                        mWsManager?.removeStatusListener(this)
                        mAsrEngineListener.onError(AsrResultCode.getEnumByCode(result.errorCode))
                    }
                }

            }

            override fun onReconnect() {
                // Rebuilding the URL gives each reconnect a new curtime and salt, and so a new
                // sign; setUrl() hands it to the manager before the listener is told.
                initUrl()
                mWsManager?.setUrl(mUrl)
                mAsrEngineListener.onReconnect()
            }


            override fun onClosing(code: Int, reason: String) {
                mWsManager?.removeStatusListener(this)
            }

            override fun onClosed(code: Int, reason: String) {
                mWsManager?.removeStatusListener(this)
                mAsrEngineListener.onDisconnect()
            }

        }

    }

    private fun initUrl() {
        // curtime is in seconds: 12345 ms gives 12.
        val curtime = System.currentTimeMillis() / 1000
        val salt = UUID.randomUUID().toString()
        val appKey = params.appKey
        val from = params.from
        val to = params.to
        val rate = params.recordRate
        // The sign input is the plain concatenation appKey + salt + curtime + package name +
        // package signature; only its sha256() goes into the query, marked signType=v4.
        val sign =
            appKey + salt + curtime + context.packageName + context.packageSignature()
        AsrLog.d("sign: $sign")
        var query = "rate=${rate}"
        query += "&channel=${params.channel}"
        query += "&appKey=${appKey}"
        query += "&from=${from}"
        query += "&to=${to}"
        query += "&version=v1"
        query += "&sdkVersion=v1"
        query += "&sign=${sign.sha256()}"
        query += "&signType=v4"
        query += "&salt=${salt}"
        query += "&curtime=${curtime}"
        query += "&format=${params.format}"
        query += "&transPattern=${params.transPattern}"
        query += "&osType=Android"
        AsrLog.d("s: $query")
        // The whole query is DES-encrypted into the single "s" parameter
        mUrl = "wss://openapi.example/stream_speech_trans?s=${query.desEncode(Consts.zhiyunDesKey)}"
        // et=0 is appended after encryption, so it is sent outside the encrypted s value.
        mUrl += "&et=0"
        AsrLog.d("url: $mUrl")
    }


    override fun connect() {

        // The manager and its URL are built once; later connect() calls reuse it, and onReconnect
        // keeps the URL current.
        if (mWsManager == null) {
            initUrl()
            mWsManager =
                WsManager(
                    context,
                    mUrl,
                    true,
                    params
                )
        }
        // Re-added on each connect because the listener detaches itself on failure, close or a
        // non-success reply.
        mWsManager?.addStatusListener(mWsStateListener)
        mWsManager?.startConnect()
    }

    override fun sendMsg(str: String) {
        // Nothing is sent before the first connect() or while the socket is down; the data is
        // dropped.
        mWsManager?.run {
            if (isWsConnected) {
                mWsManager?.sendMessage(str)
            }
        }

    }

    override fun sendMsg(data: ByteArray) {
        mWsManager?.run {
            if (isWsConnected) {
                mWsManager?.sendMessage(ByteString.of(*data))
            }
        }
    }

    override fun disconnect() {
        mWsManager?.run {
            // The end message goes out as UTF-8 bytes through the ByteString overload, while
            // NeteaseAsrEngine and YdAsrEngine send theirs as a String.
            mWsManager?.sendMessage("{\"end\": \"true\"}".encodeUtf8())
        }
        mWsManager?.stopConnect()
    }

}
