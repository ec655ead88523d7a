package cj.youdao.ydasr.recorder.device.data

import android.os.Parcelable
import android.view.Surface
import kotlinx.parcelize.Parcelize

/**
 * 创建VirtualDisplay所需的参数
 *
 * @property width Int 虚拟显示的宽度（以像素为单位）。
 * @property height Int 虚拟显示的高度（以像素为单位）。
 * @property surface Surface 用于显示内容的Surface。
 */
@Parcelize
data class VirtualDisplayParam(val width: Int,val height: Int,val surface: Surface) : Parcelable
