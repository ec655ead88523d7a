/*
 * Records 16 kHz mono PCM into a WAV file through AudioDefaultWavFileRecorder and forwards each
 * frame to the RecorderListener. The constructor builds the recorder once. startRecord stops any
 * running session, re-arms the first-frame flag and starts again. The first frame of a session
 * goes through first.wav and is sent as the bytes read back from it. stopRecord stops after a 200
 * ms delay; cancelRecord stops at once.
 */
package cj.youdao.ydasr.recorder

import android.media.AudioFormat
import android.media.MediaRecorder
import cj.youdao.api.audio.AudioTask
import cj.youdao.api.audio.OnAudioRecordListener
import cj.youdao.audio.common.AudioChunkWrapper
import cj.youdao.audio.recorder.AudioDefaultWavFileRecorder
import cj.youdao.audio.recorder.AudioRecordConfig
import cj.youdao.audio.recorder.SilenceDetectorConfig
import cj.youdao.audio.wav.WavFileWriter
import cj.youdao.ydasr.asrengine.utils.AsrLog
import cj.youdao.ydasr.common.AsrExecutor
import cj.youdao.ydasr.common.FileUtil
import java.io.File
import java.io.IOException

/**
 * 默认录音
 */
class YdRecorder(
    filePath: String,
    fileName: String,
    recorderListener: RecorderListener,
) : BaseRecorder(recorderListener) {
    /**
     * Set by onStart and reset(); the next frame clears it and takes the header path.
     */
    private var mIsFirstFrame = false
    private lateinit var mAudioRecordConfig: AudioRecordConfig
    private var mAudioRecorder: AudioDefaultWavFileRecorder? = null

    private val mOnAudioRecordListener: OnAudioRecordListener = object : OnAudioRecordListener {
        override fun onAudioFrameRecorded(
            task: AudioTask?, audioChunkWrapper: AudioChunkWrapper?
        ) {
            AsrLog.d("audioChunkWrapper")
            audioChunkWrapper?.let {
                // Once onStop sets hasStop, frames that still arrive are dropped until startRecord
                // clears the flag.
                if (!hasStop) {
                    if (mIsFirstFrame) {
                        mIsFirstFrame = false
                        // 第一帧消息，封装头数据
                        AsrLog.e("head msg")
                        // The bytes are cloned so the listener holds its own copy, not the
                        // wrapper's array.
                        sendHeaderWithData(filePath, it.toBytes().clone())
                    } else {
                        mRecorderListener.onNext(it.toBytes().clone())
                    }
                    mRecorderListener.onVolumeChange(it.maxAmplitudeRatio().toFloat())
                }
            }

        }

        override fun onStart(task: AudioTask?) {
            mIsFirstFrame = true
            AsrLog.e("onStart:asr record onStart， id:" + task?.id.toString())
            mRecorderListener.onStartRecord()
        }

        override fun onStop(task: AudioTask?) {
            AsrLog.e("onStop：asr record onStop  id:" + task?.id + "  " + Thread.currentThread())
            mRecorderListener.onStopRecord()
            // hasStop blocks late frames, and reset() re-arms the first-frame flag for the next
            // session.
            hasStop = true
            reset()
        }

        override fun onError(errorCode: Int) {
            AsrLog.e("asr record onError:" + errorCode)
            mRecorderListener.onError("record error with code:$errorCode")
        }

        override fun onReady() {}
        override fun onRelease() {}
        override fun onSilence(silenceTime: Long) {

        }
    }

    private fun initRecord(filePath: String, fileName: String) {
        // 16 kHz, mono, 16-bit PCM: 200 ms is 16000 × 2 bytes × 0.2 = 6400 bytes, the chunk size
        // BufferAudioBytes uses.
        mAudioRecordConfig = AudioRecordConfig(MediaRecorder.AudioSource.VOICE_RECOGNITION, AudioFormat.CHANNEL_IN_MONO, 16000, AudioFormat.ENCODING_PCM_16BIT, 6400)
        val fileDir = File(filePath)
        if (!fileDir.exists()) {
            fileDir.mkdirs()
        }
        // The paths are joined without a separator, so filePath must end with one, as in
        // "/data/asr/" + "a.wav". An existing file is deleted first.
        val file = File(filePath + fileName)
        if (file.exists()) {
            file.delete()
        }

        mAudioRecorder = AudioDefaultWavFileRecorder(
            mAudioRecordConfig,
            file,
            SilenceDetectorConfig.NO_SILENCE_CONFIG,
            mOnAudioRecordListener
        )
    }

    private var hasStart = false
    private var hasStop = false

    /**
     * 开始录音
     */
    override fun startRecord() {
        // Any running session is stopped with the listener detached, then the flags are reset. The
        // listener is attached again just before the new start.
        mAudioRecorder?.clearOnAudioRecordListener()
        mAudioRecorder?.stop()
        hasStop = false
        reset()
        hasStart = true
        AsrLog.e("startRecord：setOnAudioRecordListener " + Thread.currentThread())
        mAudioRecorder?.setOnAudioRecordListener(mOnAudioRecordListener)
        mAudioRecorder?.start()
    }


    fun clearAudioRecordListener() {
        mAudioRecorder?.clearOnAudioRecordListener()
    }

    override fun stopRecord() {
        AsrLog.e("stopRecord：record stop hasStart：$hasStart")
        if (hasStart) {
            hasStart = false
            // hasStart is already false, so repeated calls schedule one stop; frames keep arriving
            // for 200 ms until it runs. A startRecord in between has stopped this recording
            // already, so the stop is skipped and the new recording goes on.
            AsrExecutor.runOnUiThreadDelay(Runnable {
                AsrLog.e("stopRecord：stop " + Thread.currentThread())
                if (!hasStart) mAudioRecorder?.stop()
            }, 200)
        }
    }

    /**
     * Unlike stopRecord, this detaches the listener and stops at once, with no delay. It does
     * nothing unless a recording was started.
     */
    fun cancelRecord() {
        AsrLog.e("YdRecord:cancelRecord hasStart：$hasStart")
        if (hasStart) {
            hasStart = false
            clearAudioRecordListener()
            mAudioRecorder?.stop()
        }
    }

    override fun reset() {
        AsrLog.e("record reset")
        // The next delivered frame goes through sendHeaderWithData.
        mIsFirstFrame = true
    }

    /**
     * After release, mAudioRecorder is null, so later start and stop calls do nothing through the
     * safe calls.
     */
    override fun release() {
        mAudioRecorder?.release()
        mAudioRecorder = null
    }

    /**
     * Writes the frame to filePath + "first.wav" using the config's rate, channels and bits. It
     * then reads that file back with FileUtil.readAudioFile and sends the result as the session's
     * first onNext. If the read returns null, nothing is sent. An IOException is printed and the
     * frame is dropped.
     */
    private fun sendHeaderWithData(filePath: String, firstFrameBytes: ByteArray) {
        try {
            val fileDir = File(filePath)
            if (!fileDir.exists()) {
                fileDir.mkdirs()
            }
            val firstFrameFile = File(filePath + "first.wav")
            if (firstFrameFile.exists()) {
                firstFrameFile.delete()
            }
            val writer = WavFileWriter()
            writer.openFile(
                firstFrameFile.absolutePath,
                mAudioRecordConfig.sampleRateInHz(),
                mAudioRecordConfig.channelCount(),
                mAudioRecordConfig.bitsPerSample()
            )
            writer.writeData(firstFrameBytes, 0, firstFrameBytes.size)
            writer.closeFile()
            val data = FileUtil.readAudioFile(firstFrameFile)
            if (data != null) {
                mRecorderListener.onNext(data)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val RECORD_INTERVAL = 200
    }

    /**
     * Kotlin runs initializers in textual order, so mOnAudioRecordListener and both flags already
     * exist when the recorder is built here.
     */
    init {
        initRecord(filePath, fileName)
    }
}
