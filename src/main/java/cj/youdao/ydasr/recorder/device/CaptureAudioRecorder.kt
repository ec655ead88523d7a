/*
 * Captures the playback audio of other apps (media and game usages) through a MediaProjection as
 * 16 kHz mono 16-bit PCM and streams it to a RecorderListener. startRecord only opens
 * MediaProjectionActivity. The capture service's state callback, set in init, then calls start or
 * stopRecord, while MediaProjectionHolder keeps the current projection. A worker thread reads
 * fixed-size chunks: the first after each start or reset is wrapped as a WAV file, and the later
 * ones are passed raw, each with a volume ratio. isFirstFrame is shared between the worker and the
 * caller of reset.
 */
package cj.youdao.ydasr.recorder.device

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection

import androidx.core.app.ActivityCompat

import cj.youdao.audio.common.AudioChunkWrapper16bit
import cj.youdao.audio.wav.WavFileWriter
import cj.youdao.ydasr.YDASRApplication
import cj.youdao.ydasr.asrengine.utils.AsrLog
import cj.youdao.ydasr.common.FileUtil
import cj.youdao.ydasr.recorder.BaseRecorder
import cj.youdao.ydasr.recorder.RecorderListener
import cj.youdao.ydasr.recorder.device.service.ScreenCaptureService

import java.io.File
import java.io.IOException

import kotlin.concurrent.thread

class CaptureAudioRecorder(listener: RecorderListener) : BaseRecorder(listener) {

    companion object {
        const val SAMPLE_RATE_HZ = 16000
        const val CHANNEL_IN_CONFIG = AudioFormat.CHANNEL_IN_MONO
        const val ENCODING_FORMAT = AudioFormat.ENCODING_PCM_16BIT
        /**
         * Each read takes this many bytes, while the recorder's buffer is twice that; if the
         * minimum were 1280 bytes, one read would hold 640 samples, which is 40 ms of audio.
         */
        val BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE_HZ, CHANNEL_IN_CONFIG, ENCODING_FORMAT)

        // 通道个数
        const val CHANNEL_COUNT = 1

        // 缓冲区大小系数
        const val BUFFER_SIZE_FACTOR = 2
    }
    /**
     * Set true by start on the worker and by reset, and cleared by the first successful read, so
     * the next chunk goes out with a WAV header.
     */
    private var isFirstFrame = true
    init {
        MediaProjectionHolder.init()
        // Capturing with a stored projection starts recording; any other change, including
        // capturing without a projection, stops it.
        ScreenCaptureService.captureListener = object : ScreenCaptureService.ICaptureStateListener {
            override fun captureStateChange(isCapturing: Boolean) {
                if (isCapturing && MediaProjectionHolder.mediaProjection != null) {
                    start(MediaProjectionHolder.mediaProjection)
                } else {
                    stopRecord()
                }
            }

            override fun onError(msg: String) {
                mRecorderListener.onError(msg)
            }
        }
    }

    private var audioCaptureThread: Thread? = null
    private var recorder: AudioRecord? = null
    private var lastMediaProjection: MediaProjection? = null

    /**
     * Writes the chunk as a full WAV file named first.wav in the cache directory, replacing any
     * earlier one. It then passes what FileUtil.readAudioFile returns for that file to onNext, so
     * the first chunk carries the format header. On IOException the chunk is not delivered.
     */
    private fun sendHeaderWithData(data: ByteArray) {
        try {
            val wavPath = YDASRApplication.getApplicationContext().cacheDir.absolutePath + File.separator
            val dir = File(wavPath)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            val wavFile = File(wavPath + "first.wav")
            if (wavFile.exists()) wavFile.delete()
            val wavFileWriter = WavFileWriter()
            // 16000 Hz, 1 channel, 16 bits per sample. These must match SAMPLE_RATE_HZ,
            // CHANNEL_COUNT and ENCODING_FORMAT (16-bit PCM).
            wavFileWriter.openFile(wavFile.absolutePath, SAMPLE_RATE_HZ, CHANNEL_COUNT, 16)
            wavFileWriter.writeData(data, 0, data.size)
            wavFileWriter.closeFile()
            FileUtil.readAudioFile(wavFile)?.let { mRecorderListener.onNext(it) }

        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun init(mediaProjection: MediaProjection) {
        // The recorder is rebuilt only when none exists or the projection changed. A repeat start
        // with the same projection reuses it; a recorder of an earlier projection is released.
        if (recorder == null || lastMediaProjection != mediaProjection) {
            recorder?.release()
            recorder = null
            lastMediaProjection = mediaProjection
            val config = AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .build()
            val audioFormat = AudioFormat.Builder()
                .setEncoding(ENCODING_FORMAT)
                .setSampleRate(SAMPLE_RATE_HZ)
                .setChannelMask(CHANNEL_IN_CONFIG)
                .build()
            // This exception reaches start's catch and becomes an onError; recorder stays null, so
            // the next call, even with the same projection, tries to build it again.
            if (ActivityCompat.checkSelfPermission(YDASRApplication.getApplicationContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                throw IllegalStateException("Error: don't have audio record permission")
            } else {
                recorder = AudioRecord.Builder()
                    .setAudioFormat(audioFormat)
                    .setBufferSizeInBytes(BUFFER_SIZE * BUFFER_SIZE_FACTOR)
                    .setAudioPlaybackCaptureConfig(config)
                    .build()
            }

        }

    }

    /**
     * A null projection is ignored. Any failure while building or starting stops recording and is
     * reported through onError.
     */
    fun start(mediaProjection: MediaProjection?) {
        if (mediaProjection == null) {
            return
        }
        try {
            init(mediaProjection)
            recorder?.startRecording()
            mRecorderListener.onStartRecord()

            audioCaptureThread = thread(
                start = true,
                isDaemon = false,
                name = "recording_thread"
            ) {
                // Reset on the worker before its first read, so each start begins with a header
                // chunk.
                isFirstFrame = true
                outputByte()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            val msg = "Device Media Recorder start error: " + e.localizedMessage
            AsrLog.e(msg)
            stopRecord()
            mRecorderListener.onError(msg)
        }
    }

    private fun getShort(lowByte: Byte, highByte: Byte): Short {
        return (lowByte.toInt() or (highByte.toInt() shl 8)).toShort()
    }

    private fun outputByte() {
        try {
            // The same array is refilled by every read and passed as it is to onNext and to the
            // volume wrapper.
            val data = ByteArray(BUFFER_SIZE)
            while (!Thread.currentThread().isInterrupted) {
                val bytesRead = recorder?.read(data, 0, BUFFER_SIZE) ?: -1
                if (bytesRead >= 0) {
                    if (isFirstFrame) {
                        isFirstFrame = false
                        sendHeaderWithData(data)
                    } else {
                        mRecorderListener.onNext(data)
                    }
                    mRecorderListener.onVolumeChange(AudioChunkWrapper16bit.Bytes(data).maxAmplitudeRatio().toFloat())

                } else {
                    // A negative result is only logged, and the loop keeps reading; only an
                    // interrupt or an exception ends it.
                    AsrLog.e("Reading of audio buffer failed: " + getBufferReadFailureReason(bytesRead))
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    private fun getBufferReadFailureReason(errorCode: Int): String {
        return when (errorCode) {
            AudioRecord.ERROR_INVALID_OPERATION -> "ERROR_INVALID_OPERATION"
            AudioRecord.ERROR_BAD_VALUE -> "ERROR_BAD_VALUE"
            AudioRecord.ERROR_DEAD_OBJECT -> "ERROR_DEAD_OBJECT"
            AudioRecord.ERROR -> "ERROR"
            else -> "Unknown ($errorCode)"
        }
    }

    /**
     * Recording begins indirectly: the activity obtains consent and starts the capture service,
     * whose state callback then calls start.
     */
    override fun startRecord() {
        MediaProjectionActivity.start()
    }

    override fun stopRecord() {
        // The recorder is stopped before the thread is interrupted, because the loop checks the
        // flag only between reads; join waits for outputByte to return.
        try {
            recorder?.stop()
            audioCaptureThread?.interrupt()
            audioCaptureThread?.join()
            audioCaptureThread = null
            mRecorderListener.onStopRecord()
            ScreenCaptureService.stop(YDASRApplication.getApplicationContext())
        } catch (e: Exception) {
            e.printStackTrace()
            AsrLog.e("indevice stop record error: " + e.localizedMessage)
        }

    }

    override fun reset() {
        isFirstFrame = true
    }

    /**
     * recorder is nulled in finally even if stop or release throws, and clearing the shared
     * projection keeps captureStateChange from restarting until a new one arrives.
     */
    override fun release() {
        try {
            stopRecord()
            recorder?.release()
            MediaProjectionHolder.mediaProjection = null
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            recorder = null
        }
    }


}
