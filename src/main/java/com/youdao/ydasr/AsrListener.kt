/*
 * Callbacks through which a client follows recognition: session lifecycle, results as they arrive,
 * faults, silence timeouts, volume and Bluetooth device changes. None has a default body, so an
 * implementer must provide all of them.
 */
package com.youdao.ydasr

import com.youdao.ydasr.asrengine.model.AsrResult
import cj.youdao.ydasr.asrengine.model.AsrResultCode

interface AsrListener {

    /**
     * 识别开始
     */
    fun onAsrStart()

    /**
     * 识别过程中的后续数据, isSentence 为 true 时是整句结果
     */
    fun onAsrNext(result: AsrResult, isSentence: Boolean)

    /**
     * 识别结束
     */
    fun onAsrStop()

    /**
     * 识别出错时回调
     */
    fun onAsrError(error: AsrResultCode)

    /**
     * 识别重新开始
     */
    fun onAsrRestart()

    /**
     * 起点静默超时
     */
    fun onAsrSilentStart()

    /**
     * 终点静默超时
     */
    fun onAsrSilentEnd()

    /**
     * 正在重连
     */
    fun onAsrReconnecting()

    /**
     * 录音音量变化
     */
    fun onAsrVolumeChange(volume: Float)

    /**
     * 蓝牙录音设备连接
     */
    fun onBluetoothAudioConnected()

    /**
     * 蓝牙录音设备断开连接
     */
    fun onBluetoothAudioDisconnected()
}
