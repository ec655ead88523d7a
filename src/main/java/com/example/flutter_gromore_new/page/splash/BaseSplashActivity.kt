/*
 * Waits for the ad SDK's initialization result from the ViewModel and reports it to Flutter before
 * closing itself. onCreate swallows back presses and starts collectFlow, which collects
 * adInitState while the lifecycle is at least CREATED. BlockedByPrivacyDialog sends "privacy" and
 * Success sends "startover"; both then finish the activity. Any other state is ignored, and
 * collection continues until one of these two arrives or the activity is destroyed.
 */
package com.example.flutter_gromore_new.page.splash

import android.os.Bundle
import android.util.Log
import androidx.activity.addCallback
import androidx.activity.viewModels
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.example.flutter_gromore_new.PluginDelegate
import com.ralterix.android.statistics.core.AdSdk
import com.ralterix.android.statistics.core.splash.IColdSplash
import com.ralterix.android.statistics.core.splash.SplashAdViewModel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * 接收广告初始化状态，通知Flutter端后结束自身的Activity。
 */
 class BaseSplashActivity : FragmentActivity(), IColdSplash {
    /** 启动页ViewModel */
    internal val splashAdViewModel: SplashAdViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 拦截返回键
        onBackPressedDispatcher.addCallback { }
        collectFlow()
    }



    /**
     * 数据流收集，接收广告初始化状态并通知Flutter端。
     */
    private fun collectFlow() {
        println("cqw$222" )
        lifecycleScope.launch {
            // CREATED keeps collection running from onCreate until destruction, including while
            // stopped, so a state that arrives in the background is still handled.
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                launch {
                    // collectLatest cancels an unfinished block when a newer state arrives; the
                    // block here does not suspend, so each state is handled.
                    splashAdViewModel.adInitState.collectLatest { state: AdSdk.AdInitState ->
                        Log.i("F_SDK","in adInitState "+state::class.java.simpleName)
                        when (state) {
                            is AdSdk.AdInitState.BlockedByPrivacyDialog -> {
                                println("cqw"+"BlockedByPrivacyDialog" )
                                PluginDelegate.instance?.get()?.run {
                                    workFlowEventSink?.success("privacy") // 发送特定事件
                                }
                                // finish runs after the event is sent, and destroying the activity
                                // cancels this collection.
                                finish()
                            }
                            is AdSdk.AdInitState.Success -> {
                                println("cqw"+"AdInitState"+".Success")
                                PluginDelegate.instance?.get()?.run {
                                    workFlowEventSink?.success("startover") // 发送特定事件
                                }
                                finish()
                            }
                            else -> {}
                        }
                    }
                }
            }
        }
    }

}
