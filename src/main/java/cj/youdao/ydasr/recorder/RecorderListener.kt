/*
 * Callbacks through which a recorder delivers audio frames, volume, errors and start/stop.
 */
package cj.youdao.ydasr.recorder

/**
 * 录音回调
 */
interface RecorderListener {
    fun onNext(byteArray: ByteArray)
    fun onError(msg: String)
    fun onVolumeChange(volume: Float)
    fun onStartRecord()
    fun onStopRecord()
}
