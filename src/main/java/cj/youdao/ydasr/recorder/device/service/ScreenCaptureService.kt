/*
 * Runs a foreground service that turns a screen-capture consent result into a MediaProjection and
 * mirrors the screen into a caller-supplied Surface through a VirtualDisplay. Callers use the
 * companion's start, stop and recreateVirtualDisplay, which send intents that onStartCommand
 * routes by action. A start first builds the notification, then moves the service to the
 * foreground, then calls startCapture, which obtains the projection and attaches the display. The
 * projection, display and their parameters are fields shared across commands, so a display change
 * rebuilds only the display on the current projection. Changes are reported through the static
 * listeners, and onDestroy releases everything.
 */
package cj.youdao.ydasr.recorder.device.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import cj.youdao.ydasr.R
import cj.youdao.ydasr.recorder.device.data.MediaProjectionResultParam
import cj.youdao.ydasr.recorder.device.data.NotificationParam
import cj.youdao.ydasr.recorder.device.data.VirtualDisplayParam

/**
 * 屏幕录制服务
 */
class ScreenCaptureService : Service() {

    /**
     * Size and target surface of the display, replaced by each start or display-change intent;
     * createVirtualDisplay does nothing while it is null.
     */
    private var virtualDisplayParam: VirtualDisplayParam? = null
    private var mediaProjection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    /**
     * Result code and data from the capture consent, read from the start intent; startCapture
     * returns early without it.
     */
    private var mediaProjectionResultParam: MediaProjectionResultParam? = null

    /**
     * Handler on the thread made in onCreate; projection stop callbacks are delivered on it, so
     * they run off the main thread.
     */
    @Volatile
    private var handler: Handler? = null

    /**
     * Kept so onDestroy can end the handler thread.
     */
    @Volatile
    private var looper: Looper? = null

    private var mediaProjectionManager: MediaProjectionManager? = null
    private var notificationManager: NotificationManager? = null

    companion object {
        private const val EXTRA_NOTIFICATION_PARAM = "extra_notification_param"
        private const val EXTRA_MEDIA_PROJECTION_PARAM = "extra_media_projection_param"
        private const val EXTRA_VIRTUAL_DISPLAY_PARAM = "extra_virtual_display_param"
        /**
         * One fixed id, so a repeated start replaces the foreground notification rather than
         * adding a second one.
         */
        private const val NOTIFICATION_ID = 111
        private const val NOTIFICATION_CHANNEL_NAME = "ScreenCaptureService"
        /**
         * The builder and the channel created on O and later share this id, so the notification is
         * posted to the channel that buildNotification registers.
         */
        private const val NOTIFICATION_CHANNEL_ID = "CHANNEL_DEFAULT_IMPORTANCE"
        private const val NOTIFICATION_CHANNEL_DESC = "ScreenCaptureService"
        private const val DISPLAY_CHANGE_ACTION = "DISPLAY_CHANGE_ACTION"
        private const val START_CAPTURE_ACTION = "START_CAPTURE_ACTION"

        /**
         * 屏幕投射实例变化监听
         * [IMediaProjectionChangeListener]
         */
        var mediaProjectionListener: IMediaProjectionChangeListener? = null

        /**
         * 录制状态监听
         * [ICaptureStateListener]
         */
        var captureListener: ICaptureStateListener? = null

        /**
         * startForegroundService obliges the service to call startForeground soon, which
         * onStartCommand does only when the notification parameter is present. With a null display
         * parameter the projection is still obtained but no display is created.
         */
        @JvmStatic
        fun start(
            context: Context,
            notificationParam: NotificationParam,
            mediaProjectionResultParam: MediaProjectionResultParam,
            virtualDisplayParam: VirtualDisplayParam?
        ) {
            val intent = Intent(context, ScreenCaptureService::class.java)
            intent.action = START_CAPTURE_ACTION
            intent.putExtra(EXTRA_NOTIFICATION_PARAM, notificationParam)
            intent.putExtra(EXTRA_MEDIA_PROJECTION_PARAM, mediaProjectionResultParam)
            intent.putExtra(EXTRA_VIRTUAL_DISPLAY_PARAM, virtualDisplayParam)
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * stopService ends in onDestroy, which releases the display and the projection.
         */
        @JvmStatic
        fun stop(context: Context) {
            val intent = Intent(context, ScreenCaptureService::class.java)
            context.stopService(intent)
        }

        /**
         * The new size takes effect only if capture is already running, and then the service is
         * in the foreground already: a plain start, as this action never calls startForeground.
         */
        @JvmStatic
        fun recreateVirtualDisplay(
            context: Context,
            virtualDisplayParam: VirtualDisplayParam
        ) {
            val intent = Intent(context, ScreenCaptureService::class.java)
            intent.action = DISPLAY_CHANGE_ACTION
            intent.putExtra(EXTRA_VIRTUAL_DISPLAY_PARAM, virtualDisplayParam)
            context.startService(intent)
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Its looper backs the handler that receives projection callbacks.
        val thread = HandlerThread(NOTIFICATION_CHANNEL_NAME)
        thread.start()
        looper = thread.looper
        looper?.let { handler = Handler(it) }

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // A null intent, as when the system restarts a sticky service, falls to the else branch
        // and the superclass default.
        when (intent?.action) {
            DISPLAY_CHANGE_ACTION -> {
                // Acts only while a display exists; otherwise the intent is ignored and the stored
                // parameter is kept.
                virtualDisplay?.let {
                    virtualDisplayParam =
                        intent?.getParcelableExtra(EXTRA_VIRTUAL_DISPLAY_PARAM)
                    // Without a parameter the existing display is left running.
                    if (virtualDisplayParam == null) {
                        return START_STICKY
                    }
                    // Releases the old display and builds one with the new size on the same
                    // projection.
                    createVirtualDisplay()
                    captureListener?.captureStateChange(true)

                }
                return START_STICKY
            }

            START_CAPTURE_ACTION -> {
                // Built first so that a missing notification parameter is handled before
                // startForeground is called.
                val notification = buildNotification(intent)
                virtualDisplayParam =
                    intent?.getParcelableExtra(EXTRA_VIRTUAL_DISPLAY_PARAM)
                mediaProjectionResultParam =
                    intent?.getParcelableExtra(EXTRA_MEDIA_PROJECTION_PARAM)
                // Without a notification the service stops itself, and START_NOT_STICKY keeps the
                // system from restarting it.
                return if (null != notification) {
                    startForeground(NOTIFICATION_ID, notification)
                    // Capture starts only after startForeground, as recent Android versions refuse
                    // a projection to a service that is not yet in the foreground.
                    startCapture()
                    START_STICKY
                } else {
                    stopSelfForeground()
                    START_NOT_STICKY
                }
            }

            else -> {
                return super.onStartCommand(intent, flags, startId)
            }
        }
    }

    /**
     * 停止服务并且移除前台通知
     */
    private fun stopSelfForeground() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * 停止屏幕录制
     */
    private fun stopCapture() {
        // The display is released before the projection is stopped, so it no longer draws from a
        // projection that is ending.
        virtualDisplay?.release()
        virtualDisplay = null
        mediaProjection?.stop()
        mediaProjection?.unregisterCallback(mediaProjectionStopCallback)
        mediaProjection = null
        // Passes null, telling the listener there is no projection any more.
        mediaProjectionListener?.mediaProjectionChange(mediaProjection)
    }

    /**
     * Runs on the handler thread when the projection ends, whether through stop() or through the
     * system. It reports capture as stopped and clears the field, so a later createVirtualDisplay
     * yields no display.
     */
    private val mediaProjectionStopCallback = object : MediaProjection.Callback() {
       override fun onStop() {
           captureListener?.captureStateChange(false)
           mediaProjection?.unregisterCallback(this)
           mediaProjection = null
           mediaProjectionListener?.mediaProjectionChange(mediaProjection)
        }
    }

    /**
     * 开始屏幕录制
     */
    private fun startCapture() {

        val mediaProjectionResultParam = mediaProjectionResultParam ?: return

        // Fetched once and cached for later starts.
        if (null == mediaProjectionManager) {
            (getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager).also {
                mediaProjectionManager = it
            }
        }

        // A projection from an earlier start is dropped, its callback first so its stop is not
        // reported as the new one's.
        mediaProjection?.unregisterCallback(mediaProjectionStopCallback)
        mediaProjection?.stop()
        // getMediaProjection returns null for a result that is not a valid grant; the listener
        // then receives null and no callback is registered.
        mediaProjection = mediaProjectionManager?.getMediaProjection(
            mediaProjectionResultParam.resultCode,
            mediaProjectionResultParam.resultData
        ).also {
            mediaProjectionListener?.mediaProjectionChange(it)
            it?.registerCallback(mediaProjectionStopCallback, handler)
        }

        createVirtualDisplay()
        // Reports true whenever a projection was obtained, even if no display was created.
        captureListener?.captureStateChange(mediaProjection != null)

    }

    private fun createVirtualDisplay() {
        val virtualDisplayParam = virtualDisplayParam ?: return
        // Width and height come from the parameter, but the density is the screen's own.
        val densityDpi = resources.displayMetrics.densityDpi

        // The old display is released before it is replaced, so only one display feeds the
        // surface.
        virtualDisplay?.release()
        // With no projection this leaves the field null. AUTO_MIRROR copies the default display
        // into the surface, and the trailing nulls pass no display callback and no handler.
        virtualDisplay = mediaProjection?.createVirtualDisplay(
            "ScreenCapture",
            virtualDisplayParam.width,
            virtualDisplayParam.height,
            densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            virtualDisplayParam.surface,
            null,
            null
        )
    }

    /**
     * The service cannot be bound and is controlled only by intents.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Capture is released before the looper stops; quitSafely still runs the messages that are
        // already due.
        stopCapture()
        looper?.quitSafely()
    }

    private fun buildNotification(intent: Intent?): Notification? {
        // A missing parameter yields null, which onStartCommand takes as its cue to stop.
        val param = intent?.getParcelableExtra<NotificationParam>(EXTRA_NOTIFICATION_PARAM)
        return if (null != param) {
            val builder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(param.title)
                .setContentText(param.text)
                .setContentIntent(param.pendingIntent)

            // A notification without a small icon is refused by startForeground, so the SDK's
            // capture icon stands in when the caller gives none.
            param.smallIcon?.let {
                builder.setSmallIcon(it)
            } ?: builder.setSmallIcon(R.drawable.ic_asr_capture)

            param.largeIcon?.let {
                builder.setLargeIcon(it)
            }

            // Notification channels exist only from O onward; on older versions the builder
            // ignores the channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannel = NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                notificationChannel.description = NOTIFICATION_CHANNEL_DESC
                getSystemService(NOTIFICATION_SERVICE).let {
                    notificationManager = it as NotificationManager
                }
                // 注册通道，重复创建无效
                notificationManager?.createNotificationChannel(notificationChannel)
            }
            builder.build()
        } else {
            null
        }
    }

    /**
     * captureStateChange receives true after a start or a display change and false when the
     * projection stops; calls can arrive on the handler thread.
     */
    interface ICaptureStateListener {
        fun captureStateChange(isCapturing: Boolean)
        fun onError(msg: String)
    }


    /**
     * Receives the new projection, or null once it has been stopped or could not be obtained.
     */
    interface IMediaProjectionChangeListener {
        fun mediaProjectionChange(mediaProjection: MediaProjection?)
    }
}
