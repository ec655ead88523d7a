/*
 * Abstract launcher activity that runs the cold-start splash flow: it collects the ad SDK init
 * state from the view model, shows the privacy dialog while init is blocked, and on success loads
 * splash ads one after another into the container supplied by the configured SplashAdView. The ad
 * counter lives in SplashAdViewModel, and the current ad is kept in a weak reference so onDestroy
 * can release it. Once the counter reaches splashAdCount, the activity closes the splash manager
 * and hands off to the home screen. A shortcut launch is forwarded to FakeSplashActivity;
 * otherwise a StartHomePage event is sent, falling back to starting mainIntent directly.
 */
package com.ralterix.android.statistics.core.splash

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.addCallback
import androidx.activity.viewModels
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.ralterix.android.statistics.core.Ad
import com.ralterix.android.statistics.core.AdLoaders
import com.ralterix.android.statistics.core.AdSdk
import com.ralterix.android.statistics.core.AdSdk.AdInitState.BlockedByPrivacyDialog
import com.ralterix.android.statistics.core.AdSdk.AdInitState.Success
import com.ralterix.android.statistics.core.PrivacyDialogBlockChain
import com.ralterix.android.statistics.core.splash.SplashAdState.LoadSuccess
import com.ralterix.android.statistics.repository.localcache.AdLocalCache
import com.ralterix.android.statistics.utils.AdLog
import com.ralterix.android.statistics.utils.StatusBarHelper
import com.ralterix.android.statistics.utils.UmengHelper
import com.ralterix.android.statistics.workflow.SingleReceiverEvent
import com.ralterix.android.statistics.workflow.SingleReceiverEventBus
import java.lang.ref.WeakReference
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

private const val TAG = "CJAdSdk.AdLoad.Splash"

/**
 * 启屏页
 */
abstract class SplashAdLauncherActivity : FragmentActivity(), IColdSplash {

    private lateinit var splashAdView: SplashAdView

    /**
     * Obtained through viewModels(), so currentSplashAdCount survives activity recreation and a
     * recreated activity resumes at the same ad slot.
     */
    private val splashAdViewModel: SplashAdViewModel by viewModels()

    /**
     * Holds the ad currently on screen without keeping it strongly reachable; onDestroy destroys
     * whatever it still points to.
     */
    private var splashAdRef: WeakReference<Ad?> = WeakReference(null)

    /**
     * 启屏页要显示的广告数量
     */
    protected open val splashAdCount = 1

    abstract val mainIntent: Intent

    abstract fun showPrivacyDialog(chain: PrivacyDialogBlockChain, strictMode: Boolean)

    override fun onCreate(savedInstanceState: Bundle?) {
        StatusBarHelper.translucent(this)
        super.onCreate(savedInstanceState)

        // 禁用返回按钮
        onBackPressedDispatcher.addCallback { }

        // createContentView must run before findSplashContainer in loadSplashAd, because the
        // container comes from this view.
        splashAdView = AdSdk.adConfig.splashAdView
        setContentView(splashAdView.createContentView(this))
        splashAdView.startProgressAnimation()
        collectFlow()
    }

    private fun collectFlow() {
        lifecycleScope.launch {
            // Collection runs while the lifecycle is at least CREATED and restarts if the
            // lifecycle returns there; collectLatest cancels handling of an older state when a
            // newer one arrives.
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                launch {
                    splashAdViewModel.adInitState.collectLatest { event ->
                        when (event) {
                            is BlockedByPrivacyDialog -> {
                                showPrivacyDialog(object : PrivacyDialogBlockChain {
                                    override fun onAccept(afterCall: () -> Unit) {
                                        // The agreement is persisted before afterCall, so whatever
                                        // afterCall triggers already sees it.
                                        AdLocalCache.isPrivacyAgree = true
                                        afterCall()
                                    }

                                    override fun onDenied(depth: Int) {
                                        // exitProcess never returns, so the confirm dialog is
                                        // reached only when depth is above zero.
                                        if (depth <= 0) {
                                            exitProcess(0)
                                        }
                                        showPrivacyConfirmDialog(object : PrivacyDialogBlockChain {
                                            override fun onAccept(afterCall: () -> Unit) {
                                                AdLocalCache.isPrivacyAgree = true
                                                afterCall()
                                            }

                                            override fun onDenied(depth: Int) {
                                                if (depth <= 0) {
                                                    exitProcess(0)
                                                }
                                            }
                                        })
                                    }

                                }, AdSdk.adConfig.channelInfoProvider.channel == "003")
                            }

                            else -> {
                                // Only Success starts the ad sequence; other non-blocked states
                                // are ignored here.
                                if (event is Success) {
                                    UmengHelper.onEvent(
                                        this@SplashAdLauncherActivity,
                                        "launch_splash"
                                    )
                                    loadSplashAd()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun isLastSplashAd(): Boolean {
        // With the default splashAdCount of 1 this is true while the counter is 0, so the first ad
        // is also the last.
        return splashAdViewModel.currentSplashAdCount == (splashAdCount - 1)
    }


    internal fun loadSplashAd() {
        AdLog.d(
            TAG,
            "loadSplashAd for count ${splashAdViewModel.currentSplashAdCount}， total $splashAdCount"
        )

        // Recursion stops here. With splashAdCount = 2: counter 0 loads an ad, its finish callback
        // moves it to 1 and loads again, then 2 >= 2 ends the flow.
        if (splashAdViewModel.currentSplashAdCount >= splashAdCount) {
            onSplashAdFinished()
            return
        }

        val adContainer = splashAdView.findSplashContainer()
        // The three callbacks fire on load, on show and on finish; only the finish callback
        // advances the sequence.
        AdLoaders.startSplashAd(this, adContainer, true, {
            AdLog.d(TAG, "splash ad loaded ")
            splashAdRef = WeakReference(it)
            AdSdk.splashAdManager.updateSplashAdState(LoadSuccess(it))
        }, {
            AdSdk.splashAdManager.updateSplashAdState(SplashAdState.Shown)
            AdLocalCache.splashAdShowTime = System.currentTimeMillis()
            AdLog.d(TAG, "splash ad showed.")

            // The interstitial preload and the end of the progress animation happen only when the
            // final ad in the sequence appears.
            if (isLastSplashAd()) {
                AdLoaders.preloadInterstitialAd(this)
                splashAdView.cancelProgressAnimation()
            }
        }, {
            AdLog.d(TAG, "splash ad finished.")

            splashAdRef.clear()
            // The counter is incremented before the recursive call so the next call checks the
            // next slot rather than reloading the same one.
            splashAdViewModel.currentSplashAdCount += 1
            loadSplashAd()
        })
    }

    private fun onSplashAdFinished() {

        // The manager is closed before navigation so splash state ends before the next screen
        // starts.
        AdSdk.splashAdManager.close()
        launchMain()
    }

    /**
     * SDK<34使用overridePendingTransition，SDK>=34使用overrideActivityTransition
     */
    private fun runFinish() {
        // The transition override comes after finish() so the fade applies to this closing
        // activity.
        finish()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(
                OVERRIDE_TRANSITION_CLOSE,
                android.R.anim.fade_in,
                android.R.anim.fade_out
            )
        } else {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    private fun launchMain() {
        val mainIntent = this.mainIntent
        // Shortcut params exist only when the action extra is present; the package and class names
        // may still be null.
        val shortcutParams = run {
            val shortcutExtraAction =
                getIntent().getStringExtra("com.ralterix.android.shortcut.SHORTCUT_EXTRA_ACTION")
            val shortcutExtraPackageName =
                getIntent().getStringExtra("com.ralterix.android.shortcut.SHORTCUT_EXTRA_PACKAGE_NAME")
            val shortcutExtraClassName =
                getIntent().getStringExtra("com.ralterix.android.shortcut.SHORTCUT_EXTRA_CLASS_NAME")
            if (shortcutExtraAction != null) ShortcutParams(
                shortcutExtraAction,
                shortcutExtraPackageName,
                shortcutExtraClassName
            ) else null
        }
        AdLog.d(TAG, "sendSafely shortcutParams $shortcutParams")
        if (shortcutParams != null) {
            // 直接去FakeSplashActivity中处理跳转逻辑
            Log.i(TAG, "shortcut->>>> start launch FakeSplashActivity")
            val newIntent = Intent(this, FakeSplashActivity::class.java).apply {
                putExtra(SHORTCUT_PARAMS_KEY, shortcutParams)
                // mainIntent travels along so FakeSplashActivity can still reach the home screen
                // after handling the shortcut.
                putExtra(MAIN_INTENT_KEY, mainIntent)
            }
            startActivity(newIntent)
            runFinish()
        } else {
            // 发送事件，由App中处理启动主页的逻辑
            SingleReceiverEventBus.sendSafely(
                this,
                SingleReceiverEvent.StartHomePage
            ) { isSuccess ->
                Log.i(
                    TAG,
                    "launchMain sendSafely isSuccess:$isSuccess"
                )
                // When the event is delivered, the app's receiver starts the home page. Otherwise
                // this activity starts mainIntent itself, so finishing never leaves the user with
                // no screen.
                if (isSuccess) {
                    runFinish()
                } else {
                    startActivity(mainIntent)
                    runFinish()
                }
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Also runs when the activity is destroyed before the sequence completes, so the manager
        // is closed on that path too.
        AdSdk.splashAdManager.close()
        splashAdRef.get()?.destroy()
        splashAdRef.clear()
    }

    /**
     * Default behaviour accepts at once with an empty afterCall; subclasses override it to show a
     * real confirmation.
     */
    open fun showPrivacyConfirmDialog(chain: PrivacyDialogBlockChain) {
        chain.onAccept {
            // do nothing
        }
    }
}
