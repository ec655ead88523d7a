/*
 * Manages one OkHttp websocket connection with a connect timeout and limited retries, and reports
 * its events to registered WsStatusListener objects, mostly by posting them to the UI thread.
 * startConnect checks the Context and network, moves the status from -1 to 0 and starts a
 * handshake. mWebSocketListener then sets status 1 on open, or on a failure while connecting calls
 * tryReconnect, which posts reconnectRunnable with a growing delay until RECONNECT_MAX is reached.
 * timeoutRunnable is posted for each attempt and cancels it unless a listener callback removes it
 * first. stopConnect and cancelConnect set isManualClose, so later failures are reported as closes
 * instead of being retried. mCurrentStatus, isTimeout and reconnectCount are read and written from
 * caller threads, OkHttp callbacks and UI-thread runnables.
 */
package cj.youdao.ydasr.common.ws

import android.content.Context

import cj.youdao.ydasr.AsrParams
import cj.youdao.ydasr.asrengine.model.AsrResultCode.ASR_SERVER_NO_RESPONSE
import cj.youdao.ydasr.asrengine.model.AsrResultCode.ASR_SERVER_TIME_OUT
import cj.youdao.ydasr.asrengine.model.AsrResultCode.INTERNAL_CONNECT_FAILED
import cj.youdao.ydasr.asrengine.model.AsrResultCode.INTERNAL_CONTEXT_LOST
import cj.youdao.ydasr.asrengine.model.AsrResultCode.INTERNAL_NETWORK_NOT_AVAILABLE
import cj.youdao.ydasr.asrengine.utils.AsrLog
import cj.youdao.ydasr.common.AsrExecutor.removeUiRunnable
import cj.youdao.ydasr.common.AsrExecutor.runOnUiThread
import cj.youdao.ydasr.common.AsrExecutor.runOnUiThreadDelay
import cj.youdao.ydasr.common.NetworkUtil.isNetworkAvailable

import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

/**
 * Description: websocket连接管理
 *
 */

class WsManager @JvmOverloads constructor(mContext: Context, mWsUrl: String, mRetryOnConnectionFailure: Boolean = true, mParam: AsrParams? = null)
{
    /**
     * websocket 连接Url
     */
    private var mWsUrl: String = mWsUrl

    /**
     * websocket连接失败时，是否重连
     */
    private var mRetryOnConnectionFailure = mRetryOnConnectionFailure

    /**
     * Context 弱引用
     */
    private val mContextReference: WeakReference<Context>

    /**
     * 锁
     */
    private val mLock = ReentrantLock()

    /**
     * Create OkHttpClient for httpUrl
     */
    private var mOkHttpClient: OkHttpClient? = null

    /**
     * Request
     */
    private var mRequest: Request? = null

    /**
     * WebSocket
     */
    private var mWebSocket: WebSocket? = null

    /**
     * websocket连接状态
     * 0：正在连接
     * 1：已连接
     * 2: 尝试连接中
     * -1：未连接
     */
    private var mCurrentStatus = -1

    /**
     * 是否手动关闭websocket
     */
    private var isManualClose = false

    /**
     * These values are used as delays for runOnUiThreadDelay and as a retry limit; with
     * RECONNECT_MAX = 2 only one delayed retry ever runs, and the cap of RECONNECT_MAX_TIME is
     * never reached.
     */
    companion object
    {
        /**
         * 重连间隔
         */
        private const val RECONNECT_INTERVAL = 500

        /**
         * 重连最大延迟
         */
        private const val RECONNECT_MAX_TIME = 10000L

        /**
         * 连接超时时间
         */
        private const val CONNECTION_TIMEOUT = 10000L

        /**
         * 最多重连次数
         */
        private const val RECONNECT_MAX = 2
    }

    /**
     * 目前已经重试次数
     */
    private var reconnectCount = 0


    /**
     * A copy-on-write list lets the UI thread iterate over listeners while other threads add or
     * remove them; it is null whenever no listener is registered.
     */
    private var mStatusListeners: CopyOnWriteArrayList<WsStatusListener>? = null

    /**
     * 是否连接超时
     */
    private var isTimeout = false

    /**
     * Supplies the connect timeout and the isWaitServerDisconnect choice; when it is null,
     * CONNECTION_TIMEOUT is used and disconnect always closes the socket.
     */
    private var mParam: AsrParams? = null

    /**
     * Returns the HTTP status of the failed handshake, or the numeric ASR_SERVER_NO_RESPONSE code
     * when OkHttp passed no response.
     */
    fun getRequestCode(response: Response?): Int {
        if(response == null) {
            return Integer.parseInt(ASR_SERVER_NO_RESPONSE.code)
        } else {
            return response.code
        }
     }
    /**
     * 重连任务，包括：
     * >>> 通知观察者正在重连
     * >>> 开启重连
     */
    private val reconnectRunnable = Runnable {
        mStatusListeners?.forEach {
            it.onReconnect()
        }

        connect()
    }

    /**
     * 连接超时任务
     */
    private val timeoutRunnable = Runnable {
        // This marks the timeout, drops the pending connection and resets the status, so a later
        // connect can try again; the cancelled call's onFailure reads this flag.
        isTimeout = true
        mOkHttpClient?.dispatcher?.cancelAll()
        setCurrentStatus(-1)
        mStatusListeners?.forEach {
            it.onFailure(Integer.parseInt(ASR_SERVER_TIME_OUT.code), ASR_SERVER_TIME_OUT.des)
        }
    }

    init
    {
        // Only a weak reference is held, so once the Context has been collected, connect and
        // onFailure report INTERNAL_CONTEXT_LOST instead of connecting.
        mContextReference = WeakReference(mContext)
        this.mParam = mParam
    }

    /**
     * initWebSocket builds a new Request from mWsUrl on every attempt, so a new URL applies to the
     * next attempt or retry, not to a socket that is already open.
     */
    internal fun setUrl(url: String) {
        mWsUrl = url
    }
    /**
     * 开始 连接
     */
    fun startConnect()
    {
        // Clearing the flag re-enables the reconnects and failure reports that an earlier
        // stopConnect or cancelConnect suppressed.
        isManualClose = false
        connect()
    }

    /**
     * 停止 重连
     * 正常断开
     */
    fun stopConnect()
    {
        // The flag is set before disconnect, so the failure caused by cancelling the call is
        // reported as a manual close and is not retried.
        isManualClose = true
        disconnect()
    }

    /**
     * 强制断开
     */

    fun cancelConnect() {
        // Unlike stopConnect, this ignores isWaitServerDisconnect and always cancels the calls,
        // closes the socket and resets the status.
        isManualClose = true
        enforceDisconnect()
    }

    /**
     * websocket是否已连接
     */
    fun isWsConnected(): Boolean
    {
        // Only status 1, set in onOpen, counts as connected; 0 (connecting) and 2 (reconnecting)
        // do not.
        return mCurrentStatus == 1
    }

    /**
     * @return the status of WebSocket
     */
    private fun getCurrentStatus() = mCurrentStatus


    private fun setCurrentStatus(currentStatus: Int)
    {
        mCurrentStatus = currentStatus
    }

    /**
     * 发送消息体
     */
    fun sendMessage(msg: String) = send(msg)

    /**
     * 发送消息体
     */
    fun sendMessage(msg: ByteString):Boolean
    {
        AsrLog.d("WsManager sendMessage length:${msg.size}")
        return  send(msg)
    }

    /**
     * 发送消息
     */
    private fun send(msg: Any): Boolean
    {
        var isSend = false
        // A message is dropped, and false is returned, unless onOpen has stored the socket and the
        // status is 1; any type other than String or ByteString also returns false.
        if (mWebSocket != null && mCurrentStatus == 1)
        {
            AsrLog.d("WsManager send mWebSocket.queueSize : ${mWebSocket!!.queueSize()}, mCurrentStatus = $mCurrentStatus")
            isSend = when (msg) {
                is String -> mWebSocket!!.send(msg)
                is ByteString -> mWebSocket!!.send(msg)
                else -> false
            }
        }

        AsrLog.d("WsManager send mWebSocket is null : ${mWebSocket == null}, mCurrentStatus = $mCurrentStatus, isSend = $isSend")
        return isSend

    }

    /**
     * Synchronized on this instance, so a startConnect and a reconnectRunnable running at the same
     * time cannot both pass the status check and start two handshakes.
     */
    @Synchronized
    private fun connect() {
        val context = mContextReference.get()
        if (context == null)
        {
            setCurrentStatus(-1)
            runOnUiThread() {
                mStatusListeners?.forEach {
                    //上下文引用丢失
                    it.onFailure(Integer.parseInt(INTERNAL_CONTEXT_LOST.code), INTERNAL_CONTEXT_LOST.des)
                }
            }
            AsrLog.d("WsManger  connect : context is null, return")
            return
        }

        // A missing network is reported without changing the status, so a status of 2 set by
        // tryReconnect remains 2 and a later startConnect can still proceed.
        if (!isNetworkAvailable(context))
        {
            runOnUiThread() {
                mStatusListeners?.forEach {
                    //网络不可用
                    it.onFailure(Integer.parseInt(INTERNAL_NETWORK_NOT_AVAILABLE.code), INTERNAL_NETWORK_NOT_AVAILABLE.des)
                }
            }

            AsrLog.d("WsManger  connect : Network is not available, return")
            return
        }


        val status = getCurrentStatus()

        AsrLog.d("WsManger   connect : currentStatus = $status")
        // A second call while connecting or connected is ignored; only statuses -1 and 2 lead to a
        // new attempt.
        if (status == 0 || status == 1)
        {

            return
        }
        setCurrentStatus(0)
        initWebSocket()
    }

    /**
     * 正常断开
     */
    private fun disconnect()
    {
        // Already disconnected, so repeated stopConnect calls have no effect.
        if (mCurrentStatus == -1)
        {
            AsrLog.d("WsManager : disconnect mCurrentStatus " + mCurrentStatus)
            return
        }
        // The pending timeout and retry are removed first, so neither can reopen the connection or
        // report a failure after the stop.
        removeUiRunnable(timeoutRunnable)
        cancelReconnect()

        if (mParam != null)
        {
            // When waiting for the server is requested, the socket, the calls and the status are
            // all left as they are until onClosed or onFailure changes them.
            if (mParam!!.isWaitServerDisconnect)
            {
                AsrLog.d("WsManager : disconnect isWaitServerDisconnect " + mParam!!.isWaitServerDisconnect)
                return
            }
        }

        if (mOkHttpClient != null)
        {
            AsrLog.d("WsManager : disconnect mOkHttpClient")
            // Cancelling the dispatcher aborts queued or running calls, including a handshake that
            // has not finished.
            mOkHttpClient!!.dispatcher.cancelAll()
        }

        var isClosed = false
        if( mWebSocket != null)
        {
            // 1000 is the websocket normal-closure status; when close returns false, listeners
            // receive a 1001 close directly on the calling thread instead of through the UI
            // thread.
            isClosed =  mWebSocket!!.close(1000, "normal close")
            AsrLog.d("WsManager : disconnect isClosed " + isClosed)
            if (!isClosed)
            {
                AsrLog.d("WsManager : disconnect")
                mStatusListeners?.forEach {
                    it.onClosed(1001, "abnormal close")
                }
            }
        }
        // The status is reset at once, without waiting for onClosed, so a startConnect right after
        // a stop can begin a new handshake.
        setCurrentStatus(-1)
    }

    private fun enforceDisconnect()
    {
        if (mCurrentStatus == -1)
        {
            return
        }
        removeUiRunnable(timeoutRunnable)
        cancelReconnect()
        if (mOkHttpClient != null)
        {
            mOkHttpClient!!.dispatcher.cancelAll()
        }
        if (mWebSocket != null && !mWebSocket!!.close(1000, "normal close"))
        {
            AsrLog.d("WsManager : enforceDisconnect")
            mStatusListeners?.forEach {
                it.onClosed(1001, "abnormal close")
            }
        }
        setCurrentStatus(-1)
    }


    /**
     * 开始重连
     */
    private fun tryReconnect(response: Response?)
    {
        AsrLog.d("WsManager tryReconnect")
        // Nothing is retried, and nothing is reported, when retries are disabled or the close was
        // manual.
        if (!mRetryOnConnectionFailure or isManualClose)
        {
            return
        }
        // Status 2 lets connect pass its 0/1 check when reconnectRunnable runs.
        setCurrentStatus(2)
        // reconnectCount returns to 0 only in cancelReconnect. With RECONNECT_MAX = 2, the first
        // failure gives a count of 1 and one retry, and the second gives 2 and a final report:
        // network unavailable if the network is now down, otherwise the HTTP code or
        // ASR_SERVER_NO_RESPONSE.
        reconnectCount++
        if (reconnectCount >= RECONNECT_MAX)
        {
            AsrLog.d("WsManager tryReconnect reconnectCount" + reconnectCount)
            runOnUiThread() {
                mStatusListeners?.forEach {
                    val context = mContextReference.get()
                    if (context != null && !isNetworkAvailable(context)) {
                        it.onFailure(Integer.parseInt(INTERNAL_NETWORK_NOT_AVAILABLE.code), INTERNAL_NETWORK_NOT_AVAILABLE.des) //网络不可用
                    } else {
                        it.onFailure(getRequestCode(response), "reconnect failure" + response)
                    }

                }
            }

            return
        }
        // The delay grows linearly with the count; for example, a count of 1 gives 1 * 500 = 500.
        val delay = (reconnectCount * RECONNECT_INTERVAL).toLong()
        AsrLog.d("WsManager tryReconnect delay" + delay)
        runOnUiThreadDelay(reconnectRunnable, if (delay > RECONNECT_MAX_TIME) RECONNECT_MAX_TIME else delay)
    }

    /**
     * 取消重连
     */
    private fun cancelReconnect()
    {
        // Because the count is reset here, a successful open or a stop gives the next failure the
        // full retry budget again.
        removeUiRunnable(reconnectRunnable)
        reconnectCount = 0
    }

    /**
     * 进行websocket连接
     */
    private fun initWebSocket()
    {
        AsrLog.d("WsManager initWebSocket : start")
        // The flag is cleared for each attempt, so a timeout from an earlier attempt does not make
        // this attempt's failures skip reconnecting.
        isTimeout = false
        //创建OkHttpClient
        if (mOkHttpClient == null)
        {
            // The client is built once and reused for every attempt; the cancelAll calls in
            // disconnect and timeoutRunnable act on this same client.
            val builder = OkHttpClient.Builder()
            builder.retryOnConnectionFailure(false)//自己处理重试
            //初始化OkhttpClient
            mOkHttpClient = builder.build()
        }
        mRequest = Request.Builder().url(mWsUrl).build()


        //清空队列
        mOkHttpClient!!.dispatcher.cancelAll()
        // An exception here is only logged; the status stays 0 until the timeout posted below
        // reports ASR_SERVER_TIME_OUT and resets it to -1.
        try {
            mLock.lockInterruptibly()
            try
            {
                // The returned WebSocket is not stored; mWebSocket is set only in onOpen, so send
                // refuses messages until the handshake succeeds.
                mOkHttpClient!!.newWebSocket(mRequest!!, mWebSocketListener)
            } finally
            {
                mLock.unlock()
            }
        } catch (e:Throwable) {
            AsrLog.e("WsManager initWebSocket newWebSocket error: e = " + e)
        }


        // Posted on every attempt, retries included; onOpen, both onMessage overloads, onClosing,
        // onClosed and onFailure each remove it.
        runOnUiThreadDelay(timeoutRunnable, if (mParam == null) CONNECTION_TIMEOUT else mParam!!.connectTimeout)



        AsrLog.d("WsManager initWebSocket : end")
    }


    /**
     * 重写WebSocketListener一系列回调：
     */
    private val mWebSocketListener = object : WebSocketListener()
    {
        // The status is set to 1 before the notification is posted, so a listener's onOpen can
        // send straight away.
        override fun onOpen(webSocket: WebSocket, response: Response)
        {
            AsrLog.d("WsManager : onOpen")
            removeUiRunnable(timeoutRunnable)
            mWebSocket = webSocket
            setCurrentStatus(1)
            cancelReconnect()
            runOnUiThread()
            {
                mStatusListeners?.forEach {
                    it.onOpen(response)
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String)
        {
            AsrLog.d("WsManager : onMessage text")
            removeUiRunnable(timeoutRunnable)
            runOnUiThread()
            {
                mStatusListeners?.forEach {
                    it.onMessage(text)
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString)
        {
            AsrLog.d("WsManager : onMessage bytes")
            removeUiRunnable(timeoutRunnable)
            runOnUiThread() {
                mStatusListeners?.forEach {
                    it.onMessage(bytes)
                }
            }
        }

        // onClosing only forwards the event; the status becomes -1 only in onClosed.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String)
        {
            AsrLog.d("WsManager : onClosing")
            removeUiRunnable(timeoutRunnable)
            runOnUiThread() {
                mStatusListeners?.forEach {
                    it.onClosing(code, reason)
                }
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String)
        {
            AsrLog.d("WsManager : onClosed")
            removeUiRunnable(timeoutRunnable)
            runOnUiThread() {
                mStatusListeners?.forEach {
                    it.onClosed(code, reason)
                }
            }
            setCurrentStatus(-1)
        }

        /**
         * 调用重连
         */
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?)
        {
            AsrLog.d("WsManager : onFailure isManualClose:$isManualClose")
            removeUiRunnable(timeoutRunnable)
            // After stopConnect or cancelConnect, the failure caused by cancelling the call is
            // reported as a close with code 0, and the status is left as the stop set it.
            if (isManualClose) {
                runOnUiThread()
                {
                    mStatusListeners?.forEach {
                        it.onClosed(0, "manual close")
                    }
                }
            } else if (!isTimeout) {
                // Reached when the failure was neither a manual stop nor caused by timeoutRunnable
                // cancelling the call.
                AsrLog.d("websocket error: $response")
                val context = mContextReference.get()
                if (context == null) {
                    setCurrentStatus(-1)
                    runOnUiThread() {
                        mStatusListeners?.forEach {
                            it.onFailure(Integer.parseInt(INTERNAL_CONTEXT_LOST.code), INTERNAL_CONTEXT_LOST.des)
                        }
                    }
                    return
                }
                if (isNetworkAvailable(context)) {
                    //网络可用
                    AsrLog.d("WsManager status: $mCurrentStatus")
                    // A failure after the socket has opened is reported directly, and the socket
                    // counts as gone. Reconnects happen only for failures while connecting.
                    if (mCurrentStatus == 1) {
                        setCurrentStatus(-1)
                        runOnUiThread() {
                            mStatusListeners?.forEach {
                                it.onFailure(getRequestCode(response), INTERNAL_NETWORK_NOT_AVAILABLE.des + response)
                            }
                        }
                    } else {
                        tryReconnect(response)
                    }
                } else {
                    // With no network there is no retry; the status becomes -1 and listeners
                    // receive the HTTP code or ASR_SERVER_NO_RESPONSE, with the
                    // network-unavailable description and the response appended.
                    setCurrentStatus(-1)
                    runOnUiThread() {
                        mStatusListeners?.forEach {
                            it.onFailure(getRequestCode(response), INTERNAL_NETWORK_NOT_AVAILABLE.des + response)
                        }
                    }
                }
            } else {
                //连接超时了
                AsrLog.d("websocket2 error: $response")
                // timeoutRunnable has already reported ASR_SERVER_TIME_OUT and reset the status;
                // this failure from the cancelled call is reported as well, with the
                // connect-failed description.
                runOnUiThread {
                    mStatusListeners?.forEach {
                        it.onFailure(getRequestCode(response), INTERNAL_CONNECT_FAILED.des + response + t)
                    }
                }
            }
        }
    }


    /**
     * 监听websocket连接状态的listener
     */
    fun addStatusListener(listener: WsStatusListener)
    {
        // Duplicates are not checked, so a listener added twice receives every event twice.
        if (mStatusListeners == null)
        {
            mStatusListeners = CopyOnWriteArrayList()
        }
        mStatusListeners!!.add(listener)
    }


    fun removeStatusListener(listener: WsStatusListener)
    {
        if (mStatusListeners == null)
        {
            return
        }

        mStatusListeners!!.remove(listener)
        // The list is dropped when it becomes empty, so each ?. call skips notification, and the
        // next addStatusListener creates a new list.
        if (mStatusListeners!!.size == 0)
        {
            mStatusListeners = null
        }
    }
}
