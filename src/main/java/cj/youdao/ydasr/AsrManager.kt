/*
 * Runs one speech-recognition session by passing audio from a recorder, or from bytes the caller
 * inserts, to a ZhiYunAsrEngine, and turns the engine's callbacks into AsrListener events. In
 * start(), the recorder drives the engine: the recorder's onStartRecord connects, onNext forwards
 * chunks, and onStopRecord sends the end message. In startConnect(), the engine connects at once
 * and audio arrives later through insertAudioBytes. Three delayed UI-thread runnables act as local
 * silence and sentence timers; each non-empty recognition result reschedules them, and stop,
 * cancel and disconnect remove them. The flags mHasStart, mHasReconnect, hasStop and isCancel
 * track the session phase across all these callbacks.
 */
package cj.youdao.ydasr

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import androidx.core.content.ContextCompat
import cj.youdao.audio.recorder.AudioRecordConfig
import cj.youdao.audio.wav.WavFileWriter
import cj.youdao.ydasr.asrengine.AsrEngineListener
import cj.youdao.ydasr.asrengine.ZhiYunAsrEngine
import cj.youdao.ydasr.asrengine.model.AsrDetailError
import cj.youdao.ydasr.asrengine.model.AsrError
import cj.youdao.ydasr.asrengine.model.AsrErrorMsg
import cj.youdao.ydasr.asrengine.model.AsrResult
import cj.youdao.ydasr.asrengine.model.AsrResultCode
import cj.youdao.ydasr.asrengine.model.Result
import cj.youdao.ydasr.asrengine.utils.AsrLog
import cj.youdao.ydasr.common.AsrExecutor
import cj.youdao.ydasr.common.FileUtil
import cj.youdao.ydasr.recorder.BaseRecorder
import cj.youdao.ydasr.recorder.BufferAudioBytes
import cj.youdao.ydasr.recorder.RecorderListener
import cj.youdao.ydasr.recorder.YdRecorder
import cj.youdao.ydasr.recorder.bluetooth.BluetoothController
import cj.youdao.ydasr.recorder.bluetooth.BluetoothListener
import cj.youdao.ydasr.recorder.device.CaptureAudioRecorder
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference

/**
 * The constructor is private, so instances come only from getInstance; the context is used to
 * build mContextReference and mBluetoothController.
 */
class AsrManager private constructor(context: Context, private val mAsrListener: AsrListener) {


    private lateinit var mAsrParams: AsrParams
    private var mAsrEngine: ZhiYunAsrEngine? = null
    private var mRecorder: BaseRecorder? = null

    /**
     * This is true from start/startConnect until stop or cancel; onConnect reads it to decide
     * whether to announce the session.
     */
    @Volatile
    private var mHasStart = false

    /**
     * onReconnect sets this and the next onConnect clears it, so the restored connection reports
     * onAsrRestart instead of onAsrStart.
     */
    @Volatile
    private var mHasReconnect = false
    /**
     * cancel sets this so that onDisconnect skips the final or no-talk report; onDisconnect and
     * both start paths clear it again.
     */
    private var isCancel = false
    /**
     * stop sets this and start/startConnect/destroy clear it; onConnect uses it to handle a stop
     * that happened before the connection came up.
     */
    private var hasStop = false
    /**
     * Holds the last non-partial result from onNext; onDisconnect uses it to choose between
     * reporting a final result and reporting a no-talk error.
     */
    private var mLastResult: AsrResult? = null
    /**
     * This is the holder that initAsrResult creates on connect; it is delivered once with isLast =
     * true and then set back to null.
     */
    private var mAsrLastResult: AsrResult? = null
    private var mRequestId: String? = null
    /**
     * onConnect sets this to timeoutEnd, with DEFAULT_END_SILENT_TIME_OUT as the floor: a
     * timeoutEnd of 200 gives 500, and 800 stays 800.
     */
    private var END_SILENT_TIME_OUT: Long = 0
    private var recordFilePath: String? = null
    private var recordFileName: String? = null
    private var startTime: Long = 0
    private var stopTime: Long = 0

    private var MIN_TALK_TIME: Long = 300
    private var DEFAULT_END_SILENT_TIME_OUT: Long = 500
    var list: MutableList<ByteArray> = ArrayList()
    /**
     * When true, insertAudioBytes sends the first full chunk of a startConnect session wrapped in
     * a WAV header through sendHeaderWithData.
     */
    var addWavHead = false
    private var inputSrc: InputSrc? = null
    private var mAsrConfig: AsrConfig? = null

    /**
     * On API 29 and above, BuildIn makes start() use CaptureAudioRecorder; every other case uses
     * YdRecorder.
     */
    enum class InputSrc {
        BuildIn, Mic
    }

    /**
     * This writes to the shared AsrConfig instance, so the setting is global rather than per
     * manager; the setters below follow the same pattern.
     */
    fun setTestUrl(isTest: Boolean) {
        AsrConfig.getInstance().isTestUrl = isTest
    }

    /**
     * 停止时间距开始时间过短时，进行提示
     */
    private fun setShortTimeTip() {
        AsrLog.d("AsrManager setShortTimeTip")
        mAsrListener.onAsrError(
            AsrError(
                AsrDetailError(AsrResultCode.ASR_SHORT_TIME_TALK.code, AsrResultCode.ASR_SHORT_TIME_TALK.des),
                AsrErrorMsg.SPEECH_SHORT
            )
        )
    }

    fun setDebugOn(isDebug: Boolean = false) {
        if (mAsrConfig == null) {
            mAsrConfig = AsrConfig.getInstance()
        }
        mAsrConfig?.setDebug(isDebug)
    }

    /**
     * 切换录音来源，来源变化时释放当前录音器并取消识别
     * */
    fun setAudioInputSrc(src: InputSrc) {
        // Setting the same source again does nothing. A change releases the recorder so that the
        // next start() builds the matching type, and it cancels any running session.
        if (inputSrc != src) {
            inputSrc = src
            mRecorder?.stopRecord()
            mRecorder?.release()
            mRecorder = null
            cancel()
        }
    }

    /**
     * 设置是否优先使用服务器静音检测
     *
     * @param isServerSilent true 服务器静音优先
     */
    fun setPriorityUseServerSilent(isServerSilent: Boolean = false) {
        if (mAsrConfig == null) {
            mAsrConfig = AsrConfig.getInstance()
        }
        mAsrConfig?.setPriorityUseServerSilent(isServerSilent)
    }

    /**
     * 结果去标点
     * 默认有标点
     * @param removePunctuation true 去标点
     */
    fun setASRResultRemovePunctuation(removePunctuation: Boolean) {
        if (mAsrConfig == null) {
            mAsrConfig = AsrConfig.getInstance()
        }
        // The config stores the opposite flag: passing true stores isPunctuation = false.
        mAsrConfig?.isPunctuation = !removePunctuation
    }

    /**
     * 识别请求扩展参数
     */
    fun setASRExtra(extra: MutableMap<String, Any?>) {
        if (mAsrConfig == null) {
            mAsrConfig = AsrConfig.getInstance()
        }
        mAsrConfig?.extra = extra
    }

    // 关闭本地静音检测，默认false
    var mCloseLocalSilent = false
    fun closeLocalSilent(close: Boolean) {
        mCloseLocalSilent = close
    }

    /**
     * 设置为true时，会回调 onAsrSilentStart 和 onAsrSilentEnd
     *
     * @param mSilentDetection 默认false
     */
    fun setSilentCallback(mSilentDetection: Boolean = false) {
        if (mAsrConfig == null) {
            mAsrConfig = AsrConfig.getInstance()
        }
        mAsrConfig?.isSilentDetection = mSilentDetection
    }

    /**
     * Translates engine events into listener calls and keeps the session flags and timers in step
     * with the connection state.
     */
    private val mAsrEngineListener: AsrEngineListener = object : AsrEngineListener {
        override fun onConnect() {
            AsrLog.d("AsrManager onConnect")
            // This runs before the mHasStart check, so every connection has a final-result holder,
            // including one reached after stop().
            initAsrResult()
            // The first connect of a session announces the start, arms silentStartRunnable with
            // timeoutStart and fixes END_SILENT_TIME_OUT; a reconnect only reports onAsrRestart.
            if (mHasStart) {
                if (!mHasReconnect) {
                    mAsrListener.onAsrStart()
                    AsrExecutor.runOnUiThreadDelay(silentStartRunnable, mAsrParams.timeoutStart)
                    END_SILENT_TIME_OUT =
                        if (mAsrParams.timeoutEnd < DEFAULT_END_SILENT_TIME_OUT) DEFAULT_END_SILENT_TIME_OUT
                        else mAsrParams.timeoutEnd
                } else mAsrListener.onAsrRestart()
                mHasReconnect = false
            }
            AsrLog.e("AsrManager onConnect has stop:$hasStop")
            // This only applies when stop() ran before the connection came up (mHasStart is
            // already false). MIN_TALK_TIME is 300 ms: a start at 1000 and a stop at 1250 (250 ms
            // apart) reports "too short" and cancels. A gap longer than 300 ms flushes the audio
            // that was buffered while connecting.
            if (hasStop && !mHasStart && stopTime - startTime <= MIN_TALK_TIME) {
                setShortTimeTip()
                cancel()
            } else if (hasStop && !mHasStart && stopTime - startTime > MIN_TALK_TIME) {
                mAsrEngine?.sendBufferMsg()
            }
        }

        // Unless the session was cancelled, this reports the final result when a non-partial
        // sentence was stored, or a no-talk error when none was. It always ends with onAsrStop.
        override fun onDisconnect(requestId: String?) {
            AsrLog.d("AsrManager onDisconnect")
            list.clear()
            mAsrEngine?.reset()
            AsrLog.d("AsrManager onDisconnect isCancel:$isCancel")
            if (!isCancel) {
                AsrLog.d("AsrManager onDisconnect")
                if (mLastResult == null) {
                    setSilenceResult(requestId)
                } else {
                    setLastASRResult(requestId)
                }
            }
            mAsrListener.onAsrStop()
            // Clearing the flag here lets the next session's disconnect report normally.
            isCancel = false
            AsrExecutor.removeUiRunnable(silentStartRunnable)
            AsrExecutor.removeUiRunnable(silentEndRunnable)
        }

        // Only the first reconnect in a series notifies the listener and stops and resets the
        // recorder; later ones only keep the flag set.
        override fun onReconnect() {
            AsrLog.d("AsrManager onReconnect")
            if (!mHasReconnect) {
                mAsrListener.onAsrReconnecting()
                mRecorder?.stopRecord()
                mRecorder?.reset()
            }
            mHasReconnect = true
        }

        // A silent-start error becomes a NO_VOICE error. A silent-end error delivers the pending
        // final holder. Any other error is forwarded as it is.
        override fun onError(result: AsrError) {
            AsrLog.d("AsrManager onError:" + result.asrDetailError.des + result.asrDetailError.code + " ")
            val detailCode = result.asrDetailError.code
            if (AsrResultCode.ASR_SILENT_START.code == detailCode) {
                AsrLog.d("AsrManager onError ASR_SILENT_START")
                if (AsrConfig.getInstance().isSilentDetection) {
                    mAsrListener.onAsrSilentStart()
                }
                mAsrListener.onAsrError(
                    AsrError(
                        AsrDetailError(AsrResultCode.ASR_SILENT_START.code, AsrResultCode.ASR_SILENT_START.des),
                        AsrErrorMsg.NO_VOICE, mRequestId
                    )
                )
            } else if (AsrResultCode.ASR_SILENT_END.code == detailCode) {
                AsrLog.d("AsrManager onError ASR_SILENT_END")
                if (AsrConfig.getInstance().isSilentDetection) {
                    mAsrListener.onAsrSilentEnd()
                }
                if (mAsrLastResult != null) {
                    mAsrLastResult!!.isLast = true
                    mAsrLastResult!!.requestId = mRequestId
                    AsrLog.d("AsrManager onError last is true")
                    mAsrListener.onAsrNext(mAsrLastResult!!, true)
                    mAsrLastResult = null
                }
            } else {
                //其他情况上报
                mAsrListener.onAsrError(result)
                cancel()
            }
            // Every branch reaches this cancel and engine reset, so any engine error ends the
            // session.
            cancel()
            mAsrEngine?.reset()
        }

        // Every result with non-empty text reschedules the timers. For example, with
        // END_SILENT_TIME_OUT at 500, text at 0 ms and again at 300 ms makes silentEndRunnable
        // fire at 800 ms if nothing else arrives.
        override fun onNext(result: AsrResult) {
            val resultText = result.printSentence()
            mRequestId = result.requestId
            // Results with empty text leave the timers untouched and deliver nothing.
            if (resultText.length > 0) {
                AsrExecutor.removeUiRunnable(silentStartRunnable)
                AsrExecutor.removeUiRunnable(silentEndRunnable)
                AsrExecutor.runOnUiThreadDelay(silentEndRunnable, END_SILENT_TIME_OUT)
                AsrExecutor.removeUiRunnable(sentenceRunnable)
                AsrExecutor.runOnUiThreadDelay(sentenceRunnable, mAsrParams.sentenceTimeout)
                // The timers have already been reset at this point even though an empty result
                // list delivers nothing.
                if (result.result == null || result.result!!.isEmpty()) return
                val sentence = result.result!![0].st ?: return
                // The second argument is true only for a non-partial sentence, and only those
                // replace mLastResult.
                mAsrListener.onAsrNext(result, !sentence.partial)
                AsrLog.d("AsrManager onNext:" + !sentence.partial)
                if (!sentence.partial) {
                    mLastResult = result
                }
            }
        }
    }

    /**
     * Fires timeoutStart ms after the first connect unless some text has arrived first. The short
     * duration type reports NO_VOICE and cancels; other types can only emit onAsrSilentStart.
     */
    private val silentStartRunnable = Runnable {
        AsrLog.d("AsrManager silentStartRunnable asr duration type: " + mAsrParams.asrDurationType)
        if (mCloseLocalSilent) return@Runnable
        if (AsrParams.ASR_DURATION_TYPE_SHORT == mAsrParams.asrDurationType) {
            mAsrListener.onAsrError(
                AsrError(
                    AsrDetailError(AsrResultCode.ASR_SILENT_START.code, AsrResultCode.ASR_SILENT_START.des),
                    AsrErrorMsg.NO_VOICE, mRequestId
                )
            )
            cancel()
        }
        if (AsrConfig.getInstance().isSilentDetection) {
            mAsrListener.onAsrSilentStart()
        }
    }

    /**
     * Fires END_SILENT_TIME_OUT ms after the last non-empty text. The short duration type ends the
     * session through stop, so the final result still arrives through onDisconnect.
     */
    private val silentEndRunnable = Runnable {
        AsrLog.d("AsrManager silentEndRunnable asr duration type: " + mAsrParams.asrDurationType)
        if (mCloseLocalSilent) return@Runnable
        if (AsrParams.ASR_DURATION_TYPE_SHORT == mAsrParams.asrDurationType) {
            stop()
        }
        if (AsrConfig.getInstance().isSilentDetection) {
            mAsrListener.onAsrSilentEnd()
        }
    }

    /**
     * Uses the request id from the disconnect when it has one, and falls back to the id from the
     * last onNext otherwise.
     */
    private fun setSilenceResult(requestId: String?) {
        AsrLog.d("AsrManager setSilenceResult")
        if (TextUtils.isEmpty(requestId)) {
            mAsrListener.onAsrError(
                AsrError(
                    AsrDetailError(AsrResultCode.ASR_SILENT_NO_TALK.code, AsrResultCode.ASR_SILENT_NO_TALK.des),
                    AsrErrorMsg.NO_VOICE, mRequestId
                )
            )
        } else {
            mAsrListener.onAsrError(
                AsrError(
                    AsrDetailError(AsrResultCode.ASR_SILENT_NO_TALK.code, AsrResultCode.ASR_SILENT_NO_TALK.des),
                    AsrErrorMsg.NO_VOICE, requestId
                )
            )
        }
    }

    /**
     * Fires sentenceTimeout ms after the last non-empty text, but only acts if a non-partial
     * sentence has been stored since the last delivery.
     */
    private val sentenceRunnable = Runnable {
        if (mCloseLocalSilent) return@Runnable
        if (mLastResult == null) return@Runnable
        if (mLastResult!!.printSentence().length > 0) {
            AsrLog.d("AsrManager sentenceRunnable Sentence: " + mLastResult!!.printSentence())
            setLastASRResult(mRequestId)
        }
    }

    /**
     * Needs both mLastResult and the holder. It sends the holder marked as last and then clears
     * both, so a second call before the next connect returns early.
     */
    private fun setLastASRResult(requestId: String?) {
        AsrLog.d("AsrManager setLastASRResult ")
        if (mLastResult == null) {
            return
        }
        if (mAsrLastResult == null) {
            return
        }
        mAsrLastResult!!.isLast = true
        if (TextUtils.isEmpty(requestId)) {
            mAsrLastResult!!.requestId = mRequestId
        } else {
            mAsrLastResult!!.requestId = requestId
        }
        AsrLog.d("AsrManager setLastASRResult succ")
        mAsrListener.onAsrNext(mAsrLastResult!!, true)
        mAsrLastResult = null
        mLastResult = null
    }

    /**
     * Recording drives the engine here: starting the recorder connects, and stopping it sends the
     * end message.
     */
    private val mRecorderListener: RecorderListener = object : RecorderListener {
        override fun onStartRecord() {
            mAsrEngine?.connect()
            AsrLog.d("AsrManager RecorderListener onStartRecord")
        }

        override fun onStopRecord() {
            AsrLog.d("AsrManager RecorderListener onStopRecord")
            mAsrEngine?.sendEndMsg()
        }

        // A recorder failure is reported as RECORD_ERROR and then ends the session through stop.
        override fun onError(msg: String) {
            AsrLog.d("AsrManager RecorderListener onRecordError")
            mAsrListener.onAsrError(
                AsrError(
                    AsrDetailError(AsrResultCode.INTERNAL_RECORD_ERROR.code, AsrResultCode.INTERNAL_RECORD_ERROR.des),
                    AsrErrorMsg.RECORD_ERROR
                )
            )
            stop()
        }

        override fun onNext(byteArray: ByteArray) {
            AsrLog.d("AsrManager RecorderListener onNext")
            mAsrEngine?.sendMsg(byteArray)
        }

        // The volume is posted to the UI thread before it reaches the listener.
        override fun onVolumeChange(volume: Float) {
            AsrExecutor.runOnUiThread {
                mAsrListener.onAsrVolumeChange(volume)
            }
        }
    }

    /**
     * Losing the headset and losing SCO audio both map to onBluetoothAudioDisconnected; a headset
     * connection is only logged.
     */
    private val mBluetoothCallback: BluetoothListener = object : BluetoothListener {
        override fun onHeadsetDisconnected() {
            AsrLog.d("AsrManager BluetoothListener onHeadsetDisconnected")
            mAsrListener.onBluetoothAudioDisconnected()
        }

        override fun onHeadsetConnected() {
            AsrLog.d("AsrManager BluetoothListener onHeadsetConnected")
        }

        override fun onScoAudioDisconnected() {
            AsrLog.d("AsrManager BluetoothListener onScoAudioDisconnected")
            mAsrListener.onBluetoothAudioDisconnected()
        }

        override fun onScoAudioConnected() {
            AsrLog.d("AsrManager BluetoothListener onScoAudioConnected")
            mAsrListener.onBluetoothAudioConnected()
        }
    }

    /**
     * Stops the session, releases the recorder and clears the singleton, so the next getInstance
     * builds a new manager with the listener it is given. All three timers are removed.
     */
    fun destroy() {
        AsrLog.d("AsrManager destroy")
        stop()
        mRecorder?.release()
        mRecorder = null
        instance = null
        mHasStart = false
        mHasReconnect = false
        hasStop = false
        mLastResult = null
        AsrExecutor.removeUiRunnable(silentStartRunnable)
        AsrExecutor.removeUiRunnable(silentEndRunnable)
        AsrExecutor.removeUiRunnable(sentenceRunnable)
    }

    /**
     * This does nothing unless a session is running, so a second call has no effect. The
     * recorder's onStopRecord sends the end message for recorded audio. For inserted audio, at
     * most one remaining buffered chunk is flushed and the end message is sent here, before the
     * disconnect.
     */
    fun stop() {
        AsrLog.d("AsrManager stop")
        if (mHasStart) {
            stopTime = System.currentTimeMillis()
            if (mRecorder != null) {
                mRecorder!!.stopRecord()
            }
            mBluetoothController!!.stop()
            hasStop = true
            if (writeAudioBytes) {
                if (bufferAudioBytes != null) {
                    if (bufferAudioBytes!!.hasBufferNext()) {
                        AsrLog.d("AsrManager stop send buffer bytes")
                        mAsrEngine?.sendMsg(bufferAudioBytes!!.next())
                    }
                }
                mAsrEngine?.sendEndMsg()
                writeAudioBytes = false
            }
            mAsrEngine?.disconnect()
            mHasStart = false
            mHasReconnect = false
            AsrExecutor.removeUiRunnable(silentStartRunnable)
            AsrExecutor.removeUiRunnable(silentEndRunnable)
        }
    }

    /**
     * Discards the session without a final report: isCancel suppresses the onDisconnect result,
     * and buffered bytes, the recorder, the engine connection, mLastResult and all three timers
     * are reset. Both start paths call it first to clear any previous session.
     */
    fun cancel() {
        AsrLog.d("AsrManager cancel")
        mRequestId = null
        isCancel = true
        if (bufferAudioBytes != null) {
            bufferAudioBytes!!.resetList()
        }
        if (mRecorder is YdRecorder) (mRecorder as YdRecorder?)!!.cancelRecord()
        mBluetoothController!!.stop()
        if (mRecorder != null) {
            mRecorder!!.stopRecord()
            mRecorder!!.reset()
        }
        mAsrEngine?.reset()
        mAsrEngine?.cancelConnect()
        mHasStart = false
        mHasReconnect = false
        mLastResult = null
        AsrExecutor.removeUiRunnable(silentStartRunnable)
        AsrExecutor.removeUiRunnable(silentEndRunnable)
        AsrExecutor.removeUiRunnable(sentenceRunnable)
    }

    /**
     * startConnect resets this, so each session wraps only its own first chunk.
     */
    private var mIsFirstFrame = true
    /**
     * Gives the sample rate, channel count and bit depth written into the WAV header by
     * sendHeaderWithData.
     */
    private var mAudioRecordConfig: AudioRecordConfig = AudioRecordConfig.SAMPLE_16K_16BIT
    var bufferAudioBytes: BufferAudioBytes? = null
    var writeAudioBytes = false
    /**
     * Bytes collect in BufferAudioBytes and are sent only once it reports a ready chunk. With
     * addWavHead, the first chunk relies on recordFilePath having been set by startConnect or
     * start.
     */
    fun insertAudioBytes(byteArray: ByteArray) {
        AsrLog.d("AsrManager insertAudioBytes bytes length: " + byteArray.size)
        if (bufferAudioBytes == null) {
            bufferAudioBytes = BufferAudioBytes.getInstance()
        }
        bufferAudioBytes!!.writeAudioBytes(byteArray)
        if (!bufferAudioBytes!!.hasNext()) {
            AsrLog.d("AsrManager insertAudioBytes no buffer")
            return
        }
        if (addWavHead && mIsFirstFrame) {
            mIsFirstFrame = false
            val bytes = bufferAudioBytes!!.next()
            sendHeaderWithData(recordFilePath!!, bytes)
        } else {
            sendNextData()
        }
    }

    /**
     * Synchronized so that concurrent inserts do not interleave while the ready chunks are drained
     * to the engine in order.
     */
    @Synchronized
    fun sendNextData() {
        if (bufferAudioBytes == null) return
        AsrLog.d("AsrManager sendNextData")
        while (bufferAudioBytes!!.hasNext()) {
            mAsrEngine?.sendMsg(bufferAudioBytes!!.next())
        }
    }

    /**
     * 使用外部传入的音频数据进行识别，数据通过 insertAudioBytes 写入
     */
    fun startConnect(paramsMap: MutableMap<String, Any?>) {
        AsrLog.d("AsrManager startConnect")
        writeAudioBytes = true
        mAsrParams = AsrParams(paramsMap)
        mAsrParams.addParam(AsrParams.APP_KEY, YDASRApplication.mAppKey)
        mLastResult = null
        val context = mContextReference.get()
        if (context == null) {
            mAsrEngineListener.onError(
                AsrError(
                    AsrDetailError(AsrResultCode.INTERNAL_CONTEXT_LOST.code, AsrResultCode.INTERNAL_CONTEXT_LOST.des)
                )
            )
            return
        }
        if (!checkPermission(context, mAsrListener)) {
            return
        }
        if (recordFilePath == null) {
            recordFilePath = context.cacheDir.absolutePath + File.separator
        }
        // cancel clears mHasStart and sets isCancel, so the flags are set again after it.
        cancel()
        isCancel = false
        mBluetoothController!!.start()
        mHasStart = true
        hasStop = false
        mIsFirstFrame = true
        bufferAudioBytes = BufferAudioBytes.getInstance()
        mAsrEngine = ZhiYunAsrEngine(context, mAsrEngineListener, mAsrParams)
        mAsrEngine!!.connect()
    }

    /**
     * A new holder is created only when the old one was delivered or never existed, so it survives
     * reconnects.
     */
    private fun initAsrResult() {
        if (mAsrLastResult == null) {
            mAsrLastResult = AsrResult(listOf(Result(null, 0)), AsrResultCode.SUCCESS.code, "", "", mAsrParams.lang)
        }
    }

    /**
     * Writes the chunk to first.wav under the header settings of mAudioRecordConfig, reads the
     * file back and sends header and data as one message. If an IOException occurs, it is printed
     * and nothing is sent.
     */
    private fun sendHeaderWithData(path: String, bytes: ByteArray) {
        AsrLog.d("AsrManager sendHeaderWithData length:" + bytes.size)
        try {
            val tempDir = File(path)
            if (!tempDir.exists()) {
                tempDir.mkdirs()
            }
            val recordFile = File(path + "first.wav")
            if (recordFile.exists()) recordFile.delete()
            val writer = WavFileWriter()
            writer.openFile(
                recordFile.absolutePath,
                mAudioRecordConfig.sampleRateInHz(),
                mAudioRecordConfig.channelCount(),
                mAudioRecordConfig.bitsPerSample()
            )
            writer.writeData(bytes, 0, bytes.size)
            writer.closeFile()
            val firstBytes = FileUtil.readAudioFile(recordFile)
            if (firstBytes != null) mAsrEngine?.sendMsg(firstBytes)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * 开始录音并识别
     */
    fun start(paramsMap: MutableMap<String, Any?>) {
        startTime = System.currentTimeMillis()
        mAsrParams = AsrParams(paramsMap)
        mAsrParams.addParam(AsrParams.APP_KEY, YDASRApplication.mAppKey)
        mLastResult = null
        val context = mContextReference.get()
        if (context == null) {
            mAsrEngineListener.onError(
                AsrError(
                    AsrDetailError(AsrResultCode.INTERNAL_CONTEXT_LOST.code, AsrResultCode.INTERNAL_CONTEXT_LOST.des)
                )
            )
            return
        }
        if (!checkPermission(context, mAsrListener)) {
            return
        }
        cancel()
        hasStop = false
        // The built-in capture recorder needs API 29 or higher; otherwise a file-backed YdRecorder
        // is used, defaulting to the cache directory and ydtemp.wav.
        if (Build.VERSION.SDK_INT >= 29 && inputSrc == InputSrc.BuildIn) {
            mRecorder = CaptureAudioRecorder(mRecorderListener)
        } else {
            recordFilePath = mAsrParams.recordFilePath
            if (TextUtils.isEmpty(recordFilePath)) {
                recordFilePath = context.cacheDir.absolutePath + File.separator
            }
            recordFileName = mAsrParams.recordFileName
            if (TextUtils.isEmpty(recordFileName)) {
                recordFileName = "ydtemp.wav"
            }
            mRecorder = YdRecorder(recordFilePath!!, recordFileName!!, mRecorderListener)
        }
        isCancel = false
        mBluetoothController!!.start()
        mHasStart = true
        mAsrEngine = ZhiYunAsrEngine(context, mAsrEngineListener, mAsrParams)
        mRecorder?.startRecord()
    }

    /**
     * The context is held weakly so the singleton does not keep it alive. Both start paths report
     * INTERNAL_CONTEXT_LOST through the engine listener when it is gone.
     */
    private val mContextReference: WeakReference<Context> = WeakReference(context)
    /**
     * mBluetoothCallback is declared above this line, so it is initialized before the controller
     * that receives it.
     */
    private val mBluetoothController: BluetoothController = BluetoothController(context, mBluetoothCallback)
    /**
     * Only PERMISSION_DENIED fails the check, and the listener gets NO_RECORD_PERMISSION before
     * false is returned.
     */
    private fun checkPermission(context: Context, listener: AsrListener): Boolean {
        val recordPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
        if (recordPermission == PackageManager.PERMISSION_DENIED) {
            listener.onAsrError(
                AsrError(
                    AsrDetailError(
                        AsrResultCode.INTERNAL_PERMISSION_ERROR.code,
                        AsrResultCode.INTERNAL_PERMISSION_ERROR.des
                    ), AsrErrorMsg.NO_RECORD_PERMISSION
                )
            )
            return false
        }
        return true
    }

    companion object {
        @Volatile
        private var instance: AsrManager? = null

        /**
         * Uses double-checked locking. The context and listener matter only on the first call;
         * later calls return the existing manager and ignore both arguments, and the log path is
         * set once at creation.
         */
        @JvmStatic
        fun getInstance(context: Context, asrListener: AsrListener): AsrManager? {
            if (instance == null) {
                synchronized(AsrManager::class.java) {
                    if (instance == null) {
                        instance = AsrManager(context, asrListener)
                        AsrConfig.getInstance().mLogFilePath = context.cacheDir.absolutePath + File.separator
                    }
                }
            }
            return instance
        }
    }
}
