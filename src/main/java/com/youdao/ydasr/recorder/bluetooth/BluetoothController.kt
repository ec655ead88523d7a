/*
 * Routes audio through a Bluetooth headset's SCO link and reports headset and SCO events to a
 * BluetoothListener. start registers one broadcast receiver for ACL connect, ACL disconnect and
 * SCO state updates, and only does so if off-call SCO is available. It then switches AudioManager
 * to communication mode and runs a ten-second timer that requests SCO about once per second. An
 * SCO connection, a headset disconnect, the timer running out, or stop all return the mode to
 * normal. mIsStarting stays true from start until the first SCO connection and mutes
 * SCO-disconnected reports until then.
 */
package com.youdao.ydasr.recorder.bluetooth

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.CountDownTimer

import cj.youdao.ydasr.recorder.bluetooth.BluetoothListener
import com.youdao.ydasr.asrengine.utils.AsrLog

class BluetoothController(private val mContext: Context, private val mBluetoothListener: BluetoothListener) {

    private var mIsStarted = false
    /**
     * Set by startBluetooth and cleared only when SCO reports connected.
     */
    private var mIsStarting = false

    /**
     * Lets cancelBluetoothScoCountDown skip cancelling a timer that is not running.
     */
    private var mIsCountDownOn = false

    private val mAudioManager = mContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * CountDownTimer ticks once at start and then about every second, so SCO is requested roughly
     * ten times before onFinish restores normal mode.
     */
    private val mCountDown = object : CountDownTimer(10 * 1000, 1000) {
        override fun onFinish() {
            mIsCountDownOn = false
            mAudioManager.mode = AudioManager.MODE_NORMAL
        }

        override fun onTick(millisUntilFinished: Long) {
            try {
                mAudioManager.startBluetoothSco()
            } catch (t: Throwable) {
                AsrLog.d("startBluetoothSco throwable")
            }
        }

    }

    private val mBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_ACL_CONNECTED -> {
                    val bluetoothDevice: BluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    val bluetoothClass: BluetoothClass? = bluetoothDevice.bluetoothClass
                    // 仅处理耳机类音频设备
                    bluetoothClass?.deviceClass?.let { deviceClass ->
                        if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE ||
                                deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES ||
                                deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) {
                            // Each newly connected headset of these classes starts a fresh SCO
                            // request window before the listener hears of it.
                            startBluetoothScoCountDown()
                            mBluetoothListener.onHeadsetConnected()
                        }
                    }
                }
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    cancelBluetoothScoCountDown()
                    mBluetoothListener.onHeadsetDisconnected()
                }
                AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED -> {
                    // A missing state extra yields -1, which matches no branch and is ignored.
                    when (intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)) {
                        AudioManager.SCO_AUDIO_STATE_CONNECTED -> {
                            // Only the first SCO connection after start stops the retry timer;
                            // later connections just notify the listener.
                            if (mIsStarting) {
                                cancelBluetoothScoCountDown()
                                mIsStarting = false
                            }
                            mBluetoothListener.onScoAudioConnected()
                        }
                        AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> {
                            // While the first connection is still pending, disconnected states are
                            // not acted on, so SCO is not stopped and the listener is not told.
                            if (!mIsStarting) {
                                if (mAudioManager.isBluetoothScoOn) {
                                    try {
                                        mAudioManager.stopBluetoothSco()
                                    } catch (t: Throwable) {
                                        AsrLog.d("stopBluetoothSco throwable")
                                    }
                                }
                                mBluetoothListener.onScoAudioDisconnected()
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Calling start again is a no-op while it is running. When off-call SCO is unavailable,
     * mIsStarted ends false and a later start tries again.
     */
    fun start(): Boolean {
        if (!mIsStarted) {
            mIsStarted = true
            mIsStarted = startBluetooth()
        }
        return mIsStarted
    }

    fun stop() {
        if (mIsStarted) {
            mIsStarted = false
            stopBluetooth()
        }
    }

    private fun startBluetooth(): Boolean {
        if (mAudioManager.isBluetoothScoAvailableOffCall) {
            val bluetoothConnect = IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED)
            // The same receiver is registered three times, once per action, so it receives all
            // three.
            mContext.registerReceiver(mBroadcastReceiver, bluetoothConnect)

            val bluetoothDisconnect = IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            mContext.registerReceiver(mBroadcastReceiver, bluetoothDisconnect)

            val scoAudioConnect = IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
            mContext.registerReceiver(mBroadcastReceiver, scoAudioConnect)

            startBluetoothScoCountDown()

            mIsStarting = true

            return true
        }

        return false
    }

    private fun stopBluetooth() {
        cancelBluetoothScoCountDown()

        // A single unregister removes every filter registered for this receiver.
        mContext.unregisterReceiver(mBroadcastReceiver)

        if (mAudioManager.isBluetoothScoOn) {
            try {
                mAudioManager.stopBluetoothSco()
            } catch (t: Throwable) {
                AsrLog.d("stopBluetoothSco throwable")
            }
        }
    }

    private fun startBluetoothScoCountDown() {
        // Communication mode is set before the timer's first tick calls startBluetoothSco.
        mAudioManager.mode = AudioManager.MODE_IN_COMMUNICATION

        mIsCountDownOn = true
        mCountDown.start()
    }

    private fun cancelBluetoothScoCountDown() {
        if (mIsCountDownOn) {
            mIsCountDownOn = false
            mCountDown.cancel()
        }
        // Normal mode is restored even when no timer was running, for example when a headset
        // disconnects after SCO had already connected.
        mAudioManager.mode = AudioManager.MODE_NORMAL
    }
}
