package cj.youdao.ydasr.recorder.bluetooth

/**
 * Headset and SCO audio state reported by BluetoothController.
 */
interface BluetoothListener {
    fun onHeadsetDisconnected()
    fun onHeadsetConnected()
    fun onScoAudioDisconnected()
    fun onScoAudioConnected()
}
