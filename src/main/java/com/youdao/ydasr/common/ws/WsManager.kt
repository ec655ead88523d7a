/*
 * Keeps one OkHttp WebSocket to a settable URL, tracks its state in a single integer, and passes
 * socket events to registered WsStatusListener objects, mostly posted through AsrExecutor.
 * startConnect runs connect, which checks context, network and state before initWebSocket opens
 * the socket and arms a connect timeout. SocketListener callbacks cancel that timeout and update
 * state; failures go to tryReconnect, which schedules retries with a growing delay up to a limit.
 * stopConnect sets the manual-close flag before disconnecting, so later failures are reported as
 * closes, not retried.
 */
package com.youdao.ydasr.common.ws

import android.content.Context
import com.youdao.ydasr.AsrParams
import com.youdao.ydasr.asrengine.utils.AsrLog
import cj.youdao.ydasr.common.AsrExecutor
import cj.youdao.ydasr.common.NetworkUtil
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock

/**
 * mRetryOnConnectionFailure controls only this class's own retry loop, since the OkHttp client is
 * built with its retry turned off; mParam, when given, supplies the connect timeout and the
 * wait-for-server-close choice.
 */
class WsManager @JvmOverloads constructor(mContext: Context, private var mWsUrl: String, private var mRetryOnConnectionFailure: Boolean = true, private var mParam: AsrParams? = null) {

    private val mLock = ReentrantLock()
    /**
     * Held weakly so the manager does not keep the Context alive; once it is gone, connect reports
     * "context lost" instead of connecting.
     */
    private val mContextReference: WeakReference<Context> = WeakReference(mContext)
    private var mOkHttpClient: OkHttpClient? = null
    private var mRequest: Request? = null
    private var mWebSocket: WebSocket? = null
    // -1 未连接, 0 连接中, 1 已连接, 2 重连中
    private var mCurrentStatus = -1

    /**
     * True from stopConnect until the next startConnect; it blocks tryReconnect and turns socket
     * failures into close notifications.
     */
    private var isManualClose = false
    private var reconnectCount = 0
    private var mStatusListeners: CopyOnWriteArrayList<WsStatusListener>? = null

    // 设置 websocket 地址
    internal fun setUrl(url: String) {
        mWsUrl = url
    }

    fun startConnect() {
        isManualClose = false
        connect()
    }

    fun stopConnect() {
        isManualClose = true
        disconnect()
    }

    val isWsConnected: Boolean get() {
        return mCurrentStatus == 1
    }

    private fun getCurrentStatus(): Int {
        return mCurrentStatus
    }

    private fun setCurrentStatus(currentStatus: Int) {
        this.mCurrentStatus = currentStatus
    }

    fun sendMessage(msg: String): Boolean {
        return send(msg)
    }

    fun sendMessage(msg: ByteString): Boolean {
        return send(msg)
    }

    /**
     * Sends only when a socket exists and the status is connected; otherwise, or for a type other
     * than String or ByteString, it returns false. A true result from OkHttp means the message was
     * queued.
     */
    private fun send(msg: Any): Boolean {
        var isSend = false
        val webSocket = mWebSocket
        if (webSocket != null && mCurrentStatus == 1) {
            if (msg is String) {
                isSend = webSocket.send(msg)
            } else if (msg is ByteString) {
                isSend = webSocket.send(msg)
            }
        }
        return isSend
    }


    /**
     * Synchronized so two callers cannot both pass the state check and open two sockets; status 2
     * is not treated as busy, so a scheduled retry can go ahead.
     */
    @Synchronized
    private fun connect() {
        val context: Context? = mContextReference.get()
        if (context == null) {
            setCurrentStatus(-1)
            AsrExecutor.runOnUiThread(Runnable {
                mStatusListeners?.forEach { listener ->
                    listener.onFailure("context lost")
                }
            })
            return
        }
        if (!NetworkUtil.isNetworkAvailable(context)) {
            tryReconnect()
            return
        }
        if (getCurrentStatus() == 1 ||
            getCurrentStatus() == 0
        ) {
            return
        }
        setCurrentStatus(0)
        initWebSocket()
    }

    private fun disconnect() {
        if (mCurrentStatus == -1) {
            return
        }
        AsrExecutor.removeUiRunnable(timeoutRunnable)
        cancelReconnect()
        // In wait-for-server mode the socket stays open and the status is unchanged; the server's
        // close then reaches onClosed, which resets the status.
        if (mParam != null && mParam!!.isWaitServerDisconnect) {
            return
        }
        if (mOkHttpClient != null) {
            mOkHttpClient!!.dispatcher.cancelAll()
        }
        if (mWebSocket != null) {
            // If OkHttp refuses the close, listeners get onClosed with 1001 directly on the
            // calling thread rather than through AsrExecutor.
            val isClosed = mWebSocket!!.close(1000, "normal close")
            if (!isClosed) {
                mStatusListeners?.forEach {
                    it.onClosed(1001, "abnormal close")
                }
            }
        }
        setCurrentStatus(-1)
    }

    private fun tryReconnect() {
        // Uses a non-short-circuit or: no retry when retrying is disabled or the caller closed the
        // connection.
        if (!mRetryOnConnectionFailure or isManualClose) {
            return
        }
        setCurrentStatus(2)
        // When the count reaches RECONNECT_MAX (the fifth failure), listeners get a failure
        // instead of another retry, worded by whether the network is down.
        reconnectCount++
        if (reconnectCount >= RECONNECT_MAX) {
            AsrExecutor.runOnUiThread(Runnable {
                mStatusListeners?.forEach { listener ->
                    val context: Context? = mContextReference.get()
                    if (context != null && !NetworkUtil.isNetworkAvailable(context)) {
                        listener.onFailure("network unavailable")
                    } else {
                        listener.onFailure("reconnect failure")
                    }
                }
            })
        } else {
            // Linear backoff: counts 1 to 4 give 500, 1000, 1500 and 2000 ms, bounded by
            // RECONNECT_MAX_TIME.
            val delay: Long = (reconnectCount * RECONNECT_INTERVAL).toLong()
            AsrExecutor.runOnUiThreadDelay(reconnectRunnable, if (delay > RECONNECT_MAX_TIME) RECONNECT_MAX_TIME else delay)
        }
    }

    private fun cancelReconnect() {
        AsrExecutor.removeUiRunnable(reconnectRunnable)
        reconnectCount = 0
    }

    private fun initWebSocket() {

        isTimeout = false
        if (mOkHttpClient == null) {
            mOkHttpClient = OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .build()
        }

        mRequest = Request.Builder().url(mWsUrl).build()
        // Cancels any call still running on the shared client so an older attempt cannot deliver
        // events next to the new one.
        mOkHttpClient!!.dispatcher.cancelAll()
        try {
            // If taking the lock is interrupted or socket creation throws, the error is swallowed
            // and only the timeout below ends the attempt.
            mLock.lockInterruptibly()
            try {
                mOkHttpClient!!.newWebSocket(mRequest!!, mWebSocketListener)
            } finally {
                mLock.unlock()
            }
        } catch (ignored: Throwable) {
        }

        // Armed on every attempt; any SocketListener callback removes it, so it fires only if
        // nothing arrives within the timeout.
        AsrExecutor.runOnUiThreadDelay(timeoutRunnable, mParam?.connectTimeout ?: CONNECTION_TIMEOUT)
    }

    private val reconnectRunnable: Runnable = object : Runnable {
        override fun run() {
            mStatusListeners?.forEach {
                it.onReconnect()
            }
            connect()
        }
    }

    private val mWebSocketListener = SocketListener()

    private inner class SocketListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            AsrExecutor.removeUiRunnable(timeoutRunnable)
            mWebSocket = webSocket
            setCurrentStatus(1)
            cancelReconnect()
            AsrExecutor.runOnUiThread(Runnable {
                mStatusListeners?.forEach { listener ->
                    listener.onOpen(response)
                }
            })
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            AsrExecutor.removeUiRunnable(timeoutRunnable)
            AsrExecutor.runOnUiThread(Runnable {
                mStatusListeners?.forEach { listener ->
                    listener.onMessage(bytes)
                }
            })
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            AsrExecutor.removeUiRunnable(timeoutRunnable)
            AsrExecutor.runOnUiThread(Runnable {
                mStatusListeners?.forEach { listener ->
                    listener.onMessage(text)
                }
            })
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            AsrExecutor.removeUiRunnable(timeoutRunnable)
            AsrExecutor.runOnUiThread(Runnable {
                mStatusListeners?.forEach { listener ->
                    listener.onClosing(code, reason)
                }
            })
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            AsrExecutor.removeUiRunnable(timeoutRunnable)
            AsrExecutor.runOnUiThread(Runnable {
                mStatusListeners?.forEach { listener ->
                    listener.onClosed(code, reason)
                }
            })
            setCurrentStatus(-1)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            AsrExecutor.removeUiRunnable(timeoutRunnable)
            // After stopConnect, a failure is reported as onClosed with code 0 and never retried.
            if (isManualClose) {
                AsrExecutor.runOnUiThread(Runnable {
                    mStatusListeners?.forEach { listener ->
                        listener.onClosed(0, "manual close")
                    }
                })
            } else if (!isTimeout) {
                // A timed-out attempt has already reported "connect timeout", so the failure
                // caused by the timeout's own cancelAll does not start a retry.
                AsrLog.d("websocket error: $response")
                tryReconnect()
            }
        }
    }

    private var isTimeout = false
    private val timeoutRunnable: Runnable = object : Runnable {
        override fun run() {
            // The pending attempt is dropped and the status reset, so a later connect can try again.
            isTimeout = true
            mOkHttpClient?.dispatcher?.cancelAll()
            setCurrentStatus(-1)
            // Unlike the other notifications, these run directly on the thread that runs the
            // timeout runnable.
            mStatusListeners?.forEach { listener ->
                listener.onFailure("connect timeout")
            }
        }
    }

    fun addStatusListener(listener: WsStatusListener) {
        if (mStatusListeners == null) {
            mStatusListeners = CopyOnWriteArrayList()
        }
        mStatusListeners?.add(listener)
    }

    fun removeStatusListener(listener: WsStatusListener) {
        if (mStatusListeners == null) {
            return
        }
        mStatusListeners?.remove(listener)
        if (mStatusListeners?.size == 0) {
            mStatusListeners = null
        }
    }

    companion object {
        private const val RECONNECT_MAX = 5
        private const val RECONNECT_INTERVAL = 500

        /**
         * Both in milliseconds: the ceiling for one retry delay and the default connect timeout.
         */
        private const val RECONNECT_MAX_TIME = 10000L
        private const val CONNECTION_TIMEOUT = 10000L
    }
}
