/*
 * Runs one speech-recognition session at a time through a process-wide singleton. startConnect
 * checks the context and the record-audio permission, ends any running session, starts Bluetooth
 * monitoring and opens a new ZhiYunAsrEngine. The engine's callbacks arrive in mAsrEngineListener,
 * which updates the connection flags, forwards events to the caller's AsrListener and schedules
 * silence timers on the UI thread. Audio reaches the engine through insertAudioBytes only while
 * connected, and the first frame can be wrapped in a WAV header. stop ends a session, and destroy
 * also clears the singleton.
 */
package com.youdao.ydasr

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.youdao.ydasr.asrengine.AsrEngineListener
import com.youdao.ydasr.asrengine.BaseAsrEngine
import com.youdao.ydasr.asrengine.ZhiYunAsrEngine
import com.youdao.ydasr.asrengine.model.AsrResult
import cj.youdao.ydasr.asrengine.model.AsrResultCode
import com.youdao.ydasr.asrengine.utils.AsrLog
import cj.youdao.ydasr.common.AsrExecutor
import com.youdao.ydasr.common.FileUtil
import cj.youdao.audio.recorder.AudioRecordConfig
import com.youdao.ydasr.recorder.RecorderListener
import com.youdao.ydasr.recorder.bluetooth.BluetoothController
import cj.youdao.ydasr.recorder.bluetooth.BluetoothListener
import cj.youdao.audio.wav.WavFileWriter
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference

class AsrManager private constructor(
    context: Context,
    private val mAppKey: String,
    private val asrParams: ASRParams,
    internal val mAsrListener: AsrListener
) : DefaultLifecycleObserver {

    companion object {
        /**
         * 单例模式双重加锁
         */
        @Volatile
        private var INSTANCE: AsrManager? = null

        /**
         * Double-checked locking on the class: the first call builds the instance, and later calls
         * return it unchanged, ignoring their arguments, until destroy sets INSTANCE back to null.
         */
        @JvmStatic
        fun getInstance(
            context: Context,
            appKey: String,
            asrParams: ASRParams,
            asrListener: AsrListener
        ): AsrManager? {
            if (INSTANCE == null) {
                synchronized(AsrManager::class.java) {
                    if (INSTANCE == null) {
                        INSTANCE = AsrManager(
                            context,
                            appKey,
                            asrParams,
                            asrListener
                        )
                    }
                }
            }
            return INSTANCE
        }
    }

    internal var mAsrEngine: BaseAsrEngine? = null
    /**
     * Filled by setASRLanguage, or by startConnect with a default pair; it is set before any
     * engine exists, so the listener can read its timeouts.
     */
    private lateinit var mAsrParams: AsrParams
    private var mBluetoothController: BluetoothController

    /**
     * Set by onReconnect and cleared by onConnect, so onConnect can tell a reconnect from the
     * first connect.
     */
    @Volatile
    private var mHasReconnect = false

    /**
     * True from startConnect until stop; onConnect ignores connections arriving while it is false,
     * and stop does nothing while it is false.
     */
    @Volatile
    private var mHasStart = false

    var addWavHead: Boolean = false
    /**
     * Gate for insertAudioBytes: set on connect or on the first reconnect notice, cleared on
     * disconnect and stop; frames arriving while it is false are dropped, not buffered.
     */
    private var isHasConnected = false
    private var wavByteArray: ByteArray? = null
    /**
     * Supplies the sample rate, channel count and bits per sample written into the WAV header, so
     * incoming frames must use this format for the header to match.
     */
    private var mAudioRecordConfig: AudioRecordConfig = AudioRecordConfig.SAMPLE_16K_16BIT
    private val mContextReference: WeakReference<Context> = WeakReference(context)
    private var mLastResult: AsrResult? = null

    /**
     * Reset by startConnect so that, with addWavHead, only the first frame of each session carries
     * a header.
     */
    private var mIsFirstFrame = true


    init {
        // 蓝牙监听
        mBluetoothController = BluetoothController(context, object : BluetoothListener {
            override fun onHeadsetDisconnected() {
                AsrLog.d("onHeadsetDisconnected")
                mAsrListener.onBluetoothAudioDisconnected()
            }

            override fun onHeadsetConnected() {
                AsrLog.d("onHeadsetConnected")
            }

            override fun onScoAudioDisconnected() {
                AsrLog.d("onScoAudioDisconnected")
                mAsrListener.onBluetoothAudioDisconnected()
            }

            override fun onScoAudioConnected() {
                AsrLog.d("onScoAudioConnected")
                mAsrListener.onBluetoothAudioConnected()
            }

        })
    }

    private fun checkPermission(context: Context, asrListener: AsrListener): Boolean {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
            asrListener.onAsrError(AsrResultCode.INTERNAL_PERMISSION_ERROR)
            return false
        }
        return true
    }

    /**
     * 输入语音数据
     */
    fun insertAudioBytes(byteArray: ByteArray) {
        if (this.isHasConnected) {
            // The flag is cleared before the header send, so if writing the header fails that
            // frame is lost and later frames still go out raw.
            if (addWavHead && mIsFirstFrame) {
                mIsFirstFrame = false
                sendHeaderWithData(byteArray)
            } else {
                mAsrEngine?.sendMsg(byteArray)
            }
        }
    }

    /**
     * Writes the frame into a fresh WAV file in the cache directory, reads the whole file back and
     * sends header and samples as one message. A lost context, a null cacheDir or an IOException
     * means the frame is not sent.
     */
    private fun sendHeaderWithData(bytes: ByteArray) {
        try {
            val context = mContextReference.get() ?: return
            val cacheRootDir = context.cacheDir ?: return
            val wavHeaderFile: File = FileUtil.getFirstWavFile(cacheRootDir)
            if (wavHeaderFile.exists()) {
                wavHeaderFile.delete()
            }
            val wavWriter = WavFileWriter()
            wavWriter.openFile(
                wavHeaderFile.absolutePath,
                mAudioRecordConfig.sampleRateInHz(),
                mAudioRecordConfig.channelCount(),
                mAudioRecordConfig.bitsPerSample()
            )
            wavWriter.writeData(bytes, 0, bytes.size)
            wavWriter.closeFile()
            FileUtil.readAudioFile(wavHeaderFile)?.let {
                mAsrEngine?.sendMsg(it)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Rebuilds the parameters from the constructor's ASRParams on each call, so earlier from/to
     * values are replaced; the new values reach an engine only at the next startConnect.
     */
    fun setASRLanguage(from: String, to: String) {
        mAsrParams = AsrParams(asrParams.params())
        mAsrParams.addParam(AsrParams.FROM, from)
        mAsrParams.addParam(AsrParams.TO, to)
        mAsrParams.addParam(AsrParams.APP_KEY, mAppKey)
    }

    fun startConnect() {
        //初始化参数
        if (!::mAsrParams.isInitialized) {
            setASRLanguage("zh-CHS", "en")
        }
        mIsFirstFrame = true
        // 每次开始都要清空上次的格局
        mLastResult = null
        val context = mContextReference.get()
        if (context == null) {
            // Going through the engine listener means the caller gets onAsrError and stop runs, as
            // for any engine error.
            mAsrEngineListener.onError(AsrResultCode.INTERNAL_CONTEXT_LOST)
            return
        }
        if (!checkPermission(context, mAsrListener)) {
            return
        }
        // stop acts only while mHasStart is true, so it runs before the flag is set and tears down
        // the previous engine and Bluetooth monitoring rather than the new ones.
        stop()
        mBluetoothController.start()
        mHasStart = true
        mAsrEngine = ZhiYunAsrEngine(context, mAsrEngineListener, mAsrParams)
        mAsrEngine?.connect()
    }

    fun stop() {
        if (mHasStart) {
            mBluetoothController.stop()
            mAsrEngine?.disconnect()
            mHasStart = false
            mHasReconnect = false
            isHasConnected = false
            mLastResult = null
            AsrExecutor.removeUiRunnable(silentStartRunnable)
            AsrExecutor.removeUiRunnable(silentEndRunnable)
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        destroy()
    }

    fun destroy() {
        AsrLog.d("Asr Destroy")
        stop()
        // Clearing INSTANCE lets the next getInstance build a new manager with fresh arguments;
        // the resets below also cover the case where stop did nothing because no session was
        // running.
        INSTANCE = null
        this.mHasStart = false
        this.mHasReconnect = false
        this.mLastResult = null
        AsrExecutor.removeUiRunnable(silentStartRunnable)
        AsrExecutor.removeUiRunnable(silentEndRunnable)
        AsrExecutor.removeUiRunnable(sentenceRunnable)
    }

    private val mAsrEngineListener: AsrEngineListener = object : AsrEngineListener {
        override fun onConnect() {
            AsrLog.d("onAsrConnect")
            if (mHasStart) {
                //通知已建立连接
                isHasConnected = true
                // 非重连属于首连
                if (!mHasReconnect) {
                    // On a first connect, silentStartRunnable fires after timeoutStart and
                    // silentEndRunnable after timeoutEnd, unless onNext cancels them when text is
                    // recognised.
                    mAsrListener.onAsrStart()
                    AsrExecutor.runOnUiThreadDelay(silentStartRunnable, mAsrParams.timeoutStart)
                    AsrExecutor.runOnUiThreadDelay(silentEndRunnable, mAsrParams.timeoutEnd)
                } else {
                    // 重连
                    mAsrListener.onAsrRestart()
                }
                mHasReconnect = false
            }
        }

        override fun onDisconnect() {
            AsrLog.d("onAsrDisconnect")
            mAsrListener.onAsrStop()
            isHasConnected = false
            AsrExecutor.removeUiRunnable(silentStartRunnable)
            AsrExecutor.removeUiRunnable(silentEndRunnable)
        }

        override fun onReconnect() {
            AsrLog.d("onAsrReconnecting")
            // Repeated reconnect callbacks notify the caller only once, until onConnect clears the
            // flag; isHasConnected stays true so inserted audio keeps going to the engine
            // meanwhile.
            if (!mHasReconnect) {
                mAsrListener.onAsrReconnecting()
                isHasConnected = true
            }
            // 已经开始重连
            mHasReconnect = true
        }

        override fun onError(result: AsrResultCode) {
            AsrLog.d("onAsrError:" + result.des)
            mAsrListener.onAsrError(result)
            stop()
        }

        override fun onNext(result: AsrResult) {
            // result.result and its partial flag are asserted non-null, and a null throws
            // NullPointerException here.
            val text = result.result!!.context

            // Non-empty text counts as speech. It cancels the pending silent-start and pushes
            // silent-end back to timeoutEnd from now, so with timeoutEnd T it fires T after the
            // last recognised text. sentenceRunnable is rescheduled the same way with
            // sentenceTimeout. Empty text changes no timer and is not forwarded.
            if (!TextUtils.isEmpty(text)) {
                AsrExecutor.removeUiRunnable(silentStartRunnable)
                AsrExecutor.removeUiRunnable(silentEndRunnable)
                AsrExecutor.runOnUiThreadDelay(silentEndRunnable, mAsrParams.timeoutEnd)

                AsrExecutor.removeUiRunnable(sentenceRunnable)
                AsrExecutor.runOnUiThreadDelay(sentenceRunnable, mAsrParams.sentenceTimeout)
            }
            if (!TextUtils.isEmpty(text)) {
                mAsrListener.onAsrNext(result, !result.result!!.partial!!)
            }
        }
    }

    private val silentStartRunnable = object : Runnable {
        override fun run() {
            mAsrListener.onAsrSilentStart()
        }

    }
    private val silentEndRunnable = object : Runnable {
        override fun run() {
            mAsrListener.onAsrSilentEnd()
        }

    }
    private val sentenceRunnable = object : Runnable {
        override fun run() {

        }

    }

    private var mLastSegId: Int = -1

    private val mRecorderListener: RecorderListener = object : RecorderListener {

        override fun onStartRecord() {
            AsrLog.d("onStartRecord")
        }

        override fun onStopRecord() {
            AsrLog.d("onStopRecord")
        }

        override fun onError(msg: String) {
            AsrLog.d("onRecordError")
            mAsrListener.onAsrError(AsrResultCode.INTERNAL_RECORD_ERROR)
            stop()
        }

        override fun onNext(byteArray: ByteArray) {
            mAsrEngine?.sendMsg(byteArray)
        }

        override fun onVolumeChange(volume: Float) {
            AsrExecutor.runOnUiThread(object : Runnable {
                override fun run() {
                    mAsrListener.onAsrVolumeChange(volume)
                }
            })

        }
    }
}
