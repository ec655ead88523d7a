/*
 * Declares the callbacks a speech recognition session reports through: errors, reconnecting,
 * start, restart and stop, partial or final results with a finish flag, start and end silence
 * timeouts, volume changes, and Bluetooth recording device connect and disconnect.
 */
package cj.youdao.ydasr

import cj.youdao.ydasr.asrengine.model.AsrError
import cj.youdao.ydasr.asrengine.model.AsrResult

interface AsrListener {

    /**
     * 识别出错时回调
     */
    fun onAsrError(error: AsrError)

    /**
     * 正在连接中
     */
    fun onAsrReconnecting()

    /**
     * 识别开始
     */
    fun onAsrStart()

    /**
     * 识别过程中的后续数据
     */
    fun onAsrNext(result: AsrResult, finish: Boolean)

    /**
     * 起点静默超时
     */
    fun onAsrSilentStart()

    /**
     * 识别重新开始
     */
    fun onAsrRestart()

    /**
     * 录音音量变化
     */
    fun onAsrVolumeChange(volume: Float)

    /**
     * 终点静默超时
     */
    fun onAsrSilentEnd()

    /**
     * 识别结束
     */
    fun onAsrStop()

    /*
    * 蓝牙录音设备连接
    * */
    fun onBluetoothAudioConnected()


    /*
    *蓝牙录音设备断开连接
     */
    fun onBluetoothAudioDisconnected()
}
