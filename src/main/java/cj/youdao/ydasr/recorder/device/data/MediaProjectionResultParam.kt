package cj.youdao.ydasr.recorder.device.data

import android.content.Intent
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * createMediaProjection()创建MediaProjection对象时所需的参数，例如
 * ==> mediaProjection = mediaProjectionManager.createMediaProjection(resultCode, resultData);
 *
 * @property resultCode Int  requestMediaProjection()onActivityResult函数传递的返回码
 * @property resultData Intent  requestMediaProjection()onActivityResult函数传递的返回数据
 */
@Parcelize
data class MediaProjectionResultParam(val resultCode: Int,val resultData: Intent) : Parcelable
