package cj.youdao.ydasr.recorder.device.data

import android.app.PendingIntent
import android.graphics.Bitmap
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 *
 * @property title String?
 * @property text String?
 * @property pendingIntent PendingIntent?
 * @property smallIcon Int?
 * @property largeIcon Bitmap? 选填
 */
@Parcelize
data class NotificationParam(val title: String?,
                             val text: String?,
                             val pendingIntent: PendingIntent?,
                             val smallIcon: Int? = null,
                             val largeIcon: Bitmap? = null) : Parcelable
