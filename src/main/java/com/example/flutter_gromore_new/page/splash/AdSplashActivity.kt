/*
 * A splash launcher that, instead of showing a privacy dialog, stores the chain it is given and
 * accepts it on a later resume after the activity has been paused. In onCreate it sets the event
 * bus receiver flag, then, while started, reads the bus channel and forwards each event to Flutter
 * as "startHome". The flag is cleared when that coroutine completes.
 */
package com.example.flutter_gromore_new.page.splash

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.example.flutter_gromore_new.PluginDelegate
import com.ralterix.android.statistics.core.PrivacyDialogBlockChain
import com.ralterix.android.statistics.core.splash.SplashAdLauncherActivity
import com.ralterix.android.statistics.workflow.SingleReceiverEventBus
import kotlinx.coroutines.launch

class AdSplashActivity : SplashAdLauncherActivity() {
    /**
     * 启动首页的Intent。
     */
    override val mainIntent: Intent get() = Intent()

    /**
     * Becomes false at the first onPause, so the first onResume never accepts the stored chain.
     */
    private var isFirstIn: Boolean = true
    /** 隐私协议阻断管理器 */
    private var privacyChain: PrivacyDialogBlockChain? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("F_SDK","receive-onCreate")
        // Set before the collector starts; only the completion handler below resets it.
        SingleReceiverEventBus.hasReceiver.set(true)
        lifecycleScope.launch {
            //监听事件outFlow变化监听
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // 只处理一个回调监听
                for (event in SingleReceiverEventBus.eventChannel) {
                    Log.i("F_SDK","receive-SingleReceiverEventBus")
                    // If the delegate or its sink is missing, the event is still taken from the
                    // channel but nothing is sent.
                    PluginDelegate.instance?.get()?.run {
                        workFlowEventSink?.success("startHome") // 发送特定事件
                    }
                }
            }
        }.invokeOnCompletion {
            SingleReceiverEventBus.hasReceiver.set(false) // 释放接收标记
        }
    }

    /**
     * 不显示隐私政策对话框，只保存[chain]，待页面再次回到前台时确认。
     *
     * @param chain [PrivacyDialogBlockChain]
     * @param strictMode 未使用
     */
    override fun showPrivacyDialog(chain: PrivacyDialogBlockChain, strictMode: Boolean) {
            this.privacyChain = chain
    }

    override fun onResume() {
        println("cqw$1111" )
        // After at least one pause, a stored chain is accepted with an empty callback; if
        // showPrivacyDialog was never called, privacyChain is null and this does nothing.
        if(!isFirstIn){
            // 调用隐私政策接口回调对话框消失
            privacyChain?.onAccept { }
        }
        super.onResume()
    }

    override fun onPause() {
        isFirstIn = false
        super.onPause()
    }

    override fun onStop() {

        super.onStop()
    }

}
