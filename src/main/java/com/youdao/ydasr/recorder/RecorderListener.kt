/*
 * Callbacks a recorder uses to report lifecycle, audio chunks, errors and volume.
 */
package com.youdao.ydasr.recorder

interface RecorderListener {

    fun onStartRecord()

    fun onStopRecord()

    fun onNext(byteArray: ByteArray)

    fun onError(msg: String)

    fun onVolumeChange(volume: Float)
}
