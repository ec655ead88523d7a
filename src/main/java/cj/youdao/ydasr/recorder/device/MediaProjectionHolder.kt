/*
 * Keeps the latest MediaProjection in a process-wide object; init registers a listener so that
 * each ScreenCaptureService change replaces it, null included.
 */
package cj.youdao.ydasr.recorder.device

import android.media.projection.MediaProjection

import cj.youdao.ydasr.recorder.device.service.ScreenCaptureService

object MediaProjectionHolder {
    var mediaProjection: MediaProjection? = null

    fun init() {
        ScreenCaptureService.mediaProjectionListener = object : ScreenCaptureService.IMediaProjectionChangeListener {
            override fun mediaProjectionChange(mediaProjection: MediaProjection?) {
                MediaProjectionHolder.mediaProjection = mediaProjection
            }
        }
    }
}
