/*
 * Watches Bluetooth ACL and SCO audio broadcasts to bring up a headset's SCO audio link, and
 * reports each change to a BluetoothListener. start registers one receiver for three actions. It
 * also begins a ten-second countdown that calls startBluetoothSco about once a second until a SCO
 * connected broadcast cancels it. stop cancels the countdown, unregisters the receiver and stops
 * SCO if it is on. mIsStarting decides whether a SCO disconnect is reported or ignored.
 */
package cj.youdao.ydasr.recorder.bluetooth

import android.Manifest
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.CountDownTimer

import androidx.core.app.ActivityCompat

import cj.youdao.ydasr.asrengine.utils.AsrLog

class BluetoothController(
    private val mContext: Context,
    private val mBluetoothListener: BluetoothListener
) {
    private val mAudioManager =
        mContext.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager

    // 启动或停止蓝牙
    private var mIsStarted = false

    // 是否在等待 SCO 音频连接的回调
    private var mIsStarting = false

    // 是否在倒计时
    private var mIsCountDownOn = false

    // 倒计时重连 bluetooth sco audio
    private val mCountDown = object : CountDownTimer(10000, 1000) {
        // Fires on start and then about every second while the countdown runs, so SCO is requested
        // again and again; a throwing call is only logged, and the next tick tries again.
        override fun onTick(millisUntilFinished: Long) {
            try {
                mAudioManager.startBluetoothSco()
            } catch (    _: Throwable) {
                AsrLog.d("startBluetoothSco throwable")
            }
        }

        // Clearing the flag here turns a later cancel into a no-op once the timer has run out.
        override fun onFinish() {
            mIsCountDownOn = false
        }
    }

    private val mBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {

                BluetoothDevice.ACTION_ACL_CONNECTED -> {
                    val bluetoothDevice =
                        intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    // The class is read only when BLUETOOTH_CONNECT is granted and a device is
                    // present; otherwise deviceType stays null, no branch matches and the
                    // connection is ignored.
                    var deviceType: Int? = null
                    if (ActivityCompat.checkSelfPermission(
                            mContext, Manifest.permission.BLUETOOTH_CONNECT
                        ) == PackageManager.PERMISSION_GRANTED && bluetoothDevice != null
                    ) {
                        deviceType = bluetoothDevice.bluetoothClass?.deviceClass
                    }
                    // Only hands-free, wearable headset and headphone classes restart the SCO
                    // retry countdown and are reported as a connected headset.
                    when (deviceType) {
                        BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE,
                        BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET,
                        BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES -> {
                            startBluetoothScoCountDown()
                            mBluetoothListener.onHeadsetConnected()
                        }
                        else -> {

                        }
                    }

                }

                // Any ACL disconnect, whatever the device class, stops the retries and is
                // reported.
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    cancelBluetoothScoCountDown()
                    mBluetoothListener.onHeadsetDisconnected()
                }

                AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED -> {
                    // A missing state extra yields -1, which falls into the empty else branch
                    // along with any other state.
                    when (intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)) {
                        AudioManager.SCO_AUDIO_STATE_CONNECTED -> {
                            // While start is still waiting, this connect ends the wait and the
                            // retries; the listener is told in either case.
                            if (mIsStarting) {
                                cancelBluetoothScoCountDown()
                                mIsStarting = false
                            }

                            mBluetoothListener.onScoAudioConnected()
                        }

                        AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> {
                            // Disconnects that arrive while start is still waiting are ignored;
                            // after that, SCO is stopped if it is on and the loss is reported.
                            if (!mIsStarting) {
                                if (mAudioManager.isBluetoothScoOn) {
                                    try {
                                        mAudioManager.stopBluetoothSco()
                                    } catch (    _: Throwable) {
                                        AsrLog.d("stopBluetoothSco throwable")
                                    }
                                }
                                mBluetoothListener.onScoAudioDisconnected()
                            }
                        }

                        else -> {

                        }
                    }
                }
            }
        }
    }

    /**
     * A repeat call while started returns true without registering again; if startBluetooth fails,
     * the flag ends up false, so a later call tries again.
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
        // Without off-call SCO support, nothing is registered and start reports false.
        if (!mAudioManager.isBluetoothScoAvailableOffCall) {
            return false
        }

        val aclConnectFilter = IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED)
        mContext.registerReceiver(mBroadcastReceiver, aclConnectFilter)

        val aclDisconnectFilter = IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        mContext.registerReceiver(mBroadcastReceiver, aclDisconnectFilter)

        val scoStateChangedFilter = IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
        mContext.registerReceiver(mBroadcastReceiver, scoStateChangedFilter)

        startBluetoothScoCountDown()
        mIsStarting = true

        return true
    }

    private fun stopBluetooth() {
        cancelBluetoothScoCountDown()
        mContext.unregisterReceiver(mBroadcastReceiver)
        if (mAudioManager.isBluetoothScoOn) {
            try {
                mAudioManager.stopBluetoothSco()
            }catch (    _: Throwable){
                AsrLog.d("stopBluetoothSco throwable")
            }
        }
    }

    private fun startBluetoothScoCountDown() {
        mIsCountDownOn = true
        mCountDown.start()
    }

    private fun cancelBluetoothScoCountDown() {
        if (mIsCountDownOn) {
            mIsCountDownOn = false
            mCountDown.cancel()
        }
    }


}
