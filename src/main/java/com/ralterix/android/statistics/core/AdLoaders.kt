/*
 * Serves splash ads from a shared pool of already-loaded ads, or loads one through
 * LocalSplashAdLoader and hands it to LocalSplashRender. The render callback sends show,
 * show-failure and close events back to the caller's lambdas on the activity's UI thread. Fresh
 * loads run in the process-wide lifecycle scope, and each pooled ad is removed once it has been
 * rendered. A WeakHashMap holds one AdAutoRelease per activity, and each entry drops itself from
 * the map when its release callback fires. loadAndRenderAd is the type-generic form of the splash
 * pool-or-load path.
 */
package com.ralterix.android.statistics.core

import android.app.Activity
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.ralterix.android.statistics.core.splash.LocalSplashAd
import com.ralterix.android.statistics.core.splash.LocalSplashAdLoader
import com.ralterix.android.statistics.core.splash.LocalSplashRender
import com.ralterix.android.statistics.utils.AdLog
import java.util.WeakHashMap
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.launch

object AdLoaders {
    /**
     * Uses the process lifecycle rather than an activity's, so a launched load is not cancelled
     * when the requesting activity goes away. It is lazy, so ProcessLifecycleOwner is first looked
     * up when a load is launched.
     */
    private val appScope by lazy { ProcessLifecycleOwner.get().lifecycleScope }

    /**
     * Both startLocalSplashAd and loadAndRenderAd read this pool. Each takes the last matching
     * entry and removes it after rendering, so a pooled ad is handed to a renderer once.
     */
    private val adPool: MutableList<Ad> = mutableListOf()

    /**
     * Posts to the UI thread, so this can be called from coroutines running off the main thread.
     */
    internal fun toast(activity: Activity, msg: String) {
        activity.runOnUiThread {
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The splash path runs only when AdSdk reports it is initialised. Otherwise onAdFinished fires
     * at once, so the caller still gets its completion signal.
     */
    fun startSplashAd(
        activity: Activity,
        adContainer: ViewGroup,
        isColdLaunch: Boolean = true,
        onAdLoaded: (Ad) -> Unit = {},
        onAdShow: () -> Unit = {},
        onAdFinished: () -> Unit = {}
    ) {
        if (AdSdk.isSdkInit()) {
            startLocalSplashAd(activity, adContainer, onAdLoaded, onAdShow, onAdFinished)
            return
        }
        AdLog.d("CJAdSdk.AdLoad", "Sdk is not init, just return. ")
        onAdFinished()
    }

    private fun startLocalSplashAd(
        activity: Activity,
        adContainer: ViewGroup,
        onAdLoaded: (Ad) -> Unit = {},
        onAdShow: () -> Unit = {},
        onAdFinished: () -> Unit = {}
    ) {
        val splashAdLoader = LocalSplashAdLoader()
        val splashRenderer = LocalSplashRender(activity, adContainer)
        // Show maps to onAdShow, and both show failure and close map to onAdFinished. Each one is
        // wrapped in runOnUiThread, so caller lambdas can touch views whatever thread the renderer
        // reports from.
        val straightCallback = object : AdRenderCallback {
            override fun onAdClicked(ad: Ad) {
                super.onAdClicked(ad)
            }

            override fun onAdShow(ad: Ad, width: Int, height: Int) {
                super.onAdShow(ad, 0, 0)
                activity.runOnUiThread(onAdShow)
            }

            override fun onAdShowFail(code: Int, message: String?) {
                super.onAdShowFail(code, message)
                activity.runOnUiThread(onAdFinished)
            }

            override fun onAdClosed(ad: Ad) {
                activity.runOnUiThread(onAdFinished)
            }
        }

        // An empty pool, or one with no LocalSplashAd, gives null and falls through to a fresh
        // load.
        val ad = adPool.lastOrNull { it is LocalSplashAd }
        if (ad != null) {
            AdLog.d("CJAdSdk.AdLoad", "load ad success from adPool. ")
            onAdLoaded(ad)
            splashRenderer.render(ad as LocalSplashAd, straightCallback)
            // The removal comes after the render call, so the ad leaves the pool whatever the
            // render later reports.
            adPool.remove(ad)
        } else {
            AdLog.d("CJAdSdk.AdLoad", "start to load ad . ")
            appScope.launch {
                splashAdLoader.load(activity).also { loadState ->
                    when (loadState) {
                        is AdLoadState.Success -> {
                            val splashAd = loadState.ad as LocalSplashAd
                            onAdLoaded(splashAd)
                            splashRenderer.render(splashAd, straightCallback)
                        }

                        is AdLoadState.Error -> {
                            // A failed load skips onAdLoaded and rendering and goes straight to
                            // the finish callback.
                            onAdFinished()
                        }
                    }
                }
            }
        }
    }

    /**
     * 每个 Activity 对应一个 AdAutoRelease 和一组广告。
     * 当 Activity 销毁时，自动释放。
     */
    internal val autoReleaseMap = WeakHashMap<Activity, AdAutoRelease>()

    /**
     * getOrPut builds at most one AdAutoRelease per live activity. The release lambda removes the
     * host key, so the next call for that activity creates a new instance. Weak keys let a
     * destroyed activity be collected even if release never ran.
     */
    private fun getOrCreateAutoRelease(activity: Activity): AdAutoRelease {
        return autoReleaseMap.getOrPut(activity) {
            AdAutoRelease(activity) { host ->
                AdLog.d(
                    "CJAdSdk.AdAutoRelease",
                    "${host.javaClass.name} onRelease called, remove from autoReleaseMap"
                )
                autoReleaseMap.remove(host)
            }
        }
    }

    fun startTestLocalFeedId(
        activity: Activity,
        templateId: String,
        adContainer: ViewGroup,
        onAdLoaded: (Ad) -> Unit = {},
        onAdShown: (Ad, width: Int, height: Int) -> Unit = { _, _, _ -> },
        onAdFinished: () -> Unit = {}
    ) {
        onAdFinished()
    }

    fun startTestLocalInterstitialAd(
        activity: Activity,
        templateId: String,
        onAdLoaded: (Ad) -> Unit = {},
        onAdShow: () -> Unit = {},
        onAdFinished: () -> Unit = {}
    ) {
        onAdFinished()
    }

    private fun startLocalInterstitialAd(
        activity: Activity,
        onAdLoaded: (Ad) -> Unit = {},
        onAdShow: () -> Unit = {},
        onAdFinished: () -> Unit = {}
    ) {
        onAdFinished()
    }

    fun removeCurrentFeedAd(activity: Activity) {
        // Has no effect when the activity has no entry in the map.
        autoReleaseMap[activity]?.release()
    }

    @JvmStatic
    fun startFeedAd(
        activity: Activity,
        adContainer: ViewGroup,
        onAdLoaded: (Ad) -> Unit = {},
        onAdShown: (Ad, width: Int, height: Int) -> Unit = { _, _, _ -> },
        onAdFinished: () -> Unit = {}
    ) {
        AdLog.d("CJAdSdk.AdLoad", "Sdk is not init, just return. ")
        onAdFinished()
    }


    /**
     * 信息流广告展示
     * @param activity 页面
     * @param adContainer 容器
     */
    @JvmStatic
    fun renderFeedAd(
        activity: Activity,
        adContainer: ViewGroup,
        ad: Ad,
        onAdShown: (Ad, width: Int, height: Int) -> Unit = { _, _, _ -> },
        onAdFinished: () -> Unit = {}
    ) {
        onAdFinished()

    }


    fun startInterstitialAd(
        activity: Activity,
        onAdLoaded: (Ad) -> Unit = {},
        onAdShow: () -> Unit = {},
        onAdFinished: () -> Unit = {}
    ) {
        AdLog.d("CJAdSdk.AdLoad", "Sdk is not init, just return. ")
        onAdFinished()
    }


    fun preloadInterstitialAd(activity: Activity) {

    }

    /**
     * 展示激励视频广告
     */
    fun startRewardAd(
        activity: Activity,
        onAdShow: (() -> Unit)? = null,
        onReward: () -> Unit = {},
        onInvalid: (Int) -> Unit = {},
    ) {
        onReward()
    }

    /**
     * The reified AD type makes the `is AD` filter and the casts real runtime checks. The lambdas
     * are noinline because the launched coroutine captures them.
     */
    private inline fun <reified AD : Ad, RenderCallback : AdRenderCallback> loadAndRenderAd(
        activity: Activity,
        adLoader: AdLoader,
        renderer: AdRenderer<AD, RenderCallback>,
        renderCallback: RenderCallback,
        noinline onAdLoaded: (AD) -> Unit,
        noinline onAdLoadFailed: (Int) -> Unit
    ) {
        // Same pool rule as the splash path: take the most recent ad of type AD, render it, then
        // remove it.
        val ad = adPool.lastOrNull { it is AD }
        if (ad != null) {
            AdLog.d("CJAdSdk.AdLoad", "load ad success from adPool. ")
            onAdLoaded(ad as AD)
            renderer.render(ad, renderCallback)
            adPool.remove(ad)
        } else {
            AdLog.d("CJAdSdk.AdLoad", "start to load ad . ")
            appScope.launch {
                adLoader.load(activity).also { loadState ->
                    when (loadState) {
                        is AdLoadState.Success -> {
                            // If the loader returns an ad of some other type, this cast throws
                            // ClassCastException inside the coroutine.
                            val loadedAd = loadState.ad as AD
                            onAdLoaded(loadedAd)
                            renderer.render(loadedAd, renderCallback)
                        }

                        is AdLoadState.Error -> {
                            // Only the numeric error code reaches the caller. Nothing is rendered
                            // and onAdLoaded is not called.
                            onAdLoadFailed(loadState.code)
                        }
                    }
                }
            }
        }
    }
}
