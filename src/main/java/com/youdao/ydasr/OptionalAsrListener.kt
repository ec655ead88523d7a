/*
 * Gives empty default bodies to the AsrListener callbacks listed here, so an implementer overrides
 * only the events it cares about; any callback left alone simply ignores its event.
 */
package com.youdao.ydasr

import com.youdao.ydasr.asrengine.model.AsrResult
import cj.youdao.ydasr.asrengine.model.AsrResultCode

interface OptionalAsrListener: AsrListener {
    override fun onAsrStart() {}
    override fun onAsrNext(result: AsrResult, isSentence: Boolean) {}
    override fun onAsrStop() {}
    override fun onAsrError(error: AsrResultCode) {}
    override fun onAsrRestart() {}
    override fun onAsrSilentStart() {}
    override fun onAsrSilentEnd() {}
    override fun onAsrReconnecting() {}
    override fun onAsrVolumeChange(volume: Float) {}
    override fun onBluetoothAudioConnected() {}
    override fun onBluetoothAudioDisconnected() {}
}
