/*
 * Shows a splash ad on a warm (non-cold) launch inside the configured splash view and reports its
 * lifecycle to splashAdManager. On load it stores the ad and reports LoadSuccess. On show it
 * reports Shown, records the show time and stops the progress animation. On finish it closes the
 * manager, clears the container, finishes the activity and starts an interstitial ad. onDestroy
 * reports Closed and destroys the stored ad if it is still reachable.
 */
package com.ralterix.android.statistics.core.splash

import android.os.Bundle
import androidx.activity.addCallback
import androidx.fragment.app.FragmentActivity
import com.ralterix.android.statistics.core.Ad
import com.ralterix.android.statistics.core.AdLoaders
import com.ralterix.android.statistics.core.AdSdk
import com.ralterix.android.statistics.repository.localcache.AdLocalCache
import com.ralterix.android.statistics.utils.AdLog
import com.ralterix.android.statistics.utils.StatusBarHelper
import java.lang.ref.WeakReference

class HotSplashAdLauncherActivity : FragmentActivity() {

    private lateinit var splashAdView: SplashAdView
    /**
     * Held weakly so this activity does not keep the ad alive. It starts empty, so onDestroy
     * destroys nothing if no ad ever loaded.
     */
    private var splashAdRef: WeakReference<Ad> = WeakReference(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        StatusBarHelper.translucent(this)
        super.onCreate(savedInstanceState)

        splashAdView = AdSdk.adConfig.splashAdView
        setContentView(splashAdView.createContentView(this))

        // Back presses are swallowed so the user cannot leave before the ad finishes.
        onBackPressedDispatcher.addCallback {
            // do nothing.
        }

        splashAdView.startProgressAnimation()
        AdLoaders.startSplashAd(
            activity = this,
            adContainer = splashAdView.findSplashContainer(),
            isColdLaunch = false,
            onAdLoaded = { ad ->
                splashAdRef = WeakReference(ad)
                AdSdk.splashAdManager.updateSplashAdState(SplashAdState.LoadSuccess(ad))
                AdLog.d("CJAdSdk.AdLoad.Splash", "hot splash ad onAdLoaded")
            },
            onAdShow = {
                AdLog.d("CJAdSdk.AdLoad.Splash", "hot splash ad onAdShow")
                AdSdk.splashAdManager.updateSplashAdState(SplashAdState.Shown)
                AdLocalCache.splashAdShowTime = System.currentTimeMillis()
                splashAdView.cancelProgressAnimation()
            },
            onAdFinished = {
                AdLog.d("CJAdSdk.AdLoad.Splash", "hot splash ad onAdFinished")
                AdSdk.splashAdManager.close()
                splashAdView.removeAllViewsInContainer()
                this@HotSplashAdLauncherActivity.finish()
                AdLoaders.startInterstitialAd(this@HotSplashAdLauncherActivity)
            }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closed is reported on every destroy, including when no ad loaded or showed.
        AdSdk.splashAdManager.updateSplashAdState(SplashAdState.Closed)
        splashAdRef.get()?.destroy()
        splashAdRef.clear()
    }
}
