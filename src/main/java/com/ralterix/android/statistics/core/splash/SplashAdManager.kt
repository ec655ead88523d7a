/*
 * Follows every page through Application lifecycle callbacks to detect returns to the foreground
 * and to know the top page. When the last started page stops outside a configuration change, the
 * app counts as backgrounded. The next page start clears that and, if canShowHotSplash allows,
 * opens HotSplashAdLauncherActivity from that page. The state set by updateSplashAdState and close
 * feeds that check, so only a Closed splash permits another.
 */
package com.ralterix.android.statistics.core.splash

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import com.ralterix.android.statistics.core.AdSdk
import com.ralterix.android.statistics.repository.localcache.AdLocalCache
import com.ralterix.android.statistics.utils.AdLog
import java.lang.ref.WeakReference

/**
 * 开屏广告状态、当前页面，以及热启动开屏：App 回到前台时（不是回到冷启动开屏页），
 * 距上次开屏超过 reSplashTimeLimit 且需要展示广告，打开 HotSplashAdLauncherActivity
 */
class SplashAdManager : Application.ActivityLifecycleCallbacks {

    /**
     * Starts as Closed, so a hot splash is possible before any splash has run.
     */
    private var splashAdState: SplashAdState = SplashAdState.Closed

    private var topActivityRef: WeakReference<Activity> = WeakReference(null)

    private val startedActivities = mutableSetOf<Activity>()

    /**
     * Set only by onActivityStopped and cleared by the next onActivityStarted, so the check runs
     * once per return; e.g. stop A then start A triggers it once.
     */
    private var inBackground = false

    fun updateSplashAdState(state: SplashAdState) {
        splashAdState = state
    }

    fun close() {
        splashAdState = SplashAdState.Closed
    }

    fun getTopActivity(): Activity? = topActivityRef.get()

    override fun onActivityStarted(activity: Activity) {
        startedActivities.add(activity)
        if (inBackground) {
            inBackground = false
            if (canShowHotSplash(activity)) {
                AdLog.d("CJAdSdk.AdLoad.Splash", "back to foreground, start hot splash.")
                activity.startActivity(Intent(activity, HotSplashAdLauncherActivity::class.java))
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivities.remove(activity)
        // 没有已启动的页面（且不是配置变更）即进入后台
        if (startedActivities.isEmpty() && !activity.isChangingConfigurations) {
            inBackground = true
        }
    }

    private fun canShowHotSplash(activity: Activity): Boolean {
        return activity !is IColdSplash && activity !is HotSplashAdLauncherActivity
                && splashAdState == SplashAdState.Closed
                && AdSdk.showAd()
                && AdLocalCache.canShowSplashAd()
    }

    override fun onActivityResumed(activity: Activity) {
        topActivityRef = WeakReference(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        // A page destroyed while it is not on top leaves the reference alone.
        if (topActivityRef.get() == activity) {
            topActivityRef.clear()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }
}
