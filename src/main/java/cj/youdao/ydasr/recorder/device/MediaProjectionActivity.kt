/*
 * Asks for the audio record permission, then for screen capture consent, and hands the consent
 * result to ScreenCaptureService together with a notification before closing. The result code and
 * intent are kept across recreation, so a stored result skips the consent prompt. A refused audio
 * permission shows a toast and closes. A refused consent closes and reports an error through the
 * service's capture listener. start opens the activity from the application context.
 */
package cj.youdao.ydasr.recorder.device

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import cj.youdao.ydasr.R
import cj.youdao.ydasr.YDASRApplication
import cj.youdao.ydasr.recorder.device.data.MediaProjectionResultParam
import cj.youdao.ydasr.recorder.device.data.NotificationParam
import cj.youdao.ydasr.recorder.device.service.ScreenCaptureService

class MediaProjectionActivity : AppCompatActivity() {

    private var mediaProjectionManager: MediaProjectionManager? = null

    /**
     * 0 means that no result is stored; only RESULT_OK results are ever saved here.
     */
    private var resultCode: Int = 0

    private var resultData: Intent? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setContentView(R.layout.activity_mediaprojection)
        // A recreated activity restores the stored consent, so startScreenCapture can skip asking
        // again.
        if (savedInstanceState != null) {
            resultCode = savedInstanceState.getInt(STATE_RESULT_CODE)
            resultData = savedInstanceState.getParcelable(STATE_RESULT_DATA)
        }
        val requestPermissionLauncher =
            registerForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { isGranted: Boolean ->
                if (isGranted) {
                    init()
                } else {
                    // Closing here does not notify the capture listener.
                    Toast.makeText(this, R.string.audio_record_permission, Toast.LENGTH_SHORT)
                        .show()
                    finish()
                }
            }

        // Compares the granted constant with the current check: granted goes straight to init,
        // otherwise the launcher callback decides.
        when (PackageManager.PERMISSION_GRANTED) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) -> {
                init()
            }
            else -> {
                requestPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
    }

    private fun init() {
        mediaProjectionManager = getSystemService(
                Context.MEDIA_PROJECTION_SERVICE
            ) as MediaProjectionManager
        startScreenCapture()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only a stored result is saved, matching what onCreate restores.
        if (resultData != null) {
            outState.putInt(STATE_RESULT_CODE, resultCode)
            outState.putParcelable(STATE_RESULT_DATA, resultData)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // CaptureAudioRecorder forwards this listener error to its own onError.
        if (resultCode != RESULT_OK) {
            finish()
            ScreenCaptureService.captureListener?.onError("user deny screen record permission")
            return
        }
        this.resultCode = resultCode
        this.resultData = data
        if (resultData != null) {
            startScreenCaptureService()
        }

    }

    private fun createMediaProjectionParam(): MediaProjectionResultParam? {
        if (resultCode == 0) {
            return null
        }
        if (resultData == null) {
            return null
        }
        return MediaProjectionResultParam(resultCode, resultData!!)
    }

    private fun startScreenCaptureService() {
        if (resultCode == 0 || resultData == null) {
            return
        }
        // The notification's intent reopens this activity; FLAG_IMMUTABLE is required for
        // PendingIntents on recent Android versions.
        val pendingIntent: PendingIntent =
            PendingIntent.getActivity(
                this, 0,
                Intent(this, MediaProjectionActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE
            )
        val notificationParam: NotificationParam =
            NotificationParam(
                "获取系统音频中",
                "正在获取系统音频...",
                pendingIntent,
                R.drawable.ic_asr_capture
            )
        // Cannot be null after the guard above; the activity finishes once the service has been
        // asked to start.
        val mediaParam = createMediaProjectionParam() ?: return
        ScreenCaptureService.start(
            YDASRApplication.getApplicationContext(),
            notificationParam,
            mediaParam,
            null
        )
        finish()
    }

    /**
     * Starts the capture service if a projection result is already stored, otherwise requests
     * screen capture permission.
     */
    private fun startScreenCapture() {
        if (resultCode != 0 && resultData != null) {
            startScreenCaptureService()
        } else {
            mediaProjectionManager?.let {
                // The consent answer arrives in onActivityResult.
                startActivityForResult(it.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION)
            }
        }
    }

    companion object {
        private const val STATE_RESULT_CODE = "result_code"
        private const val STATE_RESULT_DATA = "result_data"
        private const val REQUEST_MEDIA_PROJECTION = 1

        fun start() {
            val context = YDASRApplication.getApplicationContext()
            val intent = Intent(context, MediaProjectionActivity::class.java)
            // Starting an activity from the application context requires the new task flag.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }
}
