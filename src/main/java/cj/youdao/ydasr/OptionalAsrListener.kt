/*
 * Gives an empty default body to every AsrListener callback, so an implementer overrides only the
 * events it needs and ignores the others, such as volume, silence or Bluetooth audio changes.
 */
package cj.youdao.ydasr

import cj.youdao.ydasr.asrengine.model.AsrError
import cj.youdao.ydasr.asrengine.model.AsrResult

interface OptionalAsrListener : AsrListener {

    override fun onAsrStart() {
    }

    override fun onAsrNext(result: AsrResult, isFinish: Boolean) {

    }

    override fun onAsrError(error: AsrError) {

    }

    override fun onAsrStop() {

    }

    override fun onAsrVolumeChange(volume: Float) {

    }

    override fun onAsrRestart() {

    }

    override fun onAsrReconnecting() {

    }

    override fun onAsrSilentEnd() {

    }

    override fun onAsrSilentStart() {

    }

    override fun onBluetoothAudioDisconnected() {

    }

    override fun onBluetoothAudioConnected() {

    }

}
