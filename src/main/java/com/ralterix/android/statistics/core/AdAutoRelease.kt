package com.ralterix.android.statistics.core

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.ralterix.android.statistics.utils.AdLog
import com.ralterix.android.statistics.utils.DisplayHelper

/**
 * Releases all cached ads of one host activity once the user is VIP and the host starts or saves
 * state, and always when the host is destroyed. Other activities never trigger a release.
 */
internal class AdAutoRelease(host: Activity, private val onRelease:(Activity) -> Unit) : Application.ActivityLifecycleCallbacks {
    /**
     * host activity
     */
    private val host = host

    init {
        // 注册广告销毁
        host.application.registerActivityLifecycleCallbacks(this)
    }

    fun addAd(ad: Ad) {
        AdLog.d(TAG, "add ad ${ad.requestId} to adCache , host ${host.javaClass.name}")
        // Keyed by requestId, so adding an ad with an existing id replaces the cached one without
        // destroying it.
        adCache[ad.requestId] = ad
    }

    fun removeAd(ad: Ad) {
        AdLog.d(TAG, "remove ad ${ad.requestId} , host ${host.javaClass.name}")
        adCache.remove(ad.requestId)
    }

    /**
     * 1. 释放广告
     * 2. 释放当前监听
     * 3. 触发指定回调
     */
    fun release() {
        // Each view is detached from its parent before destroy(). The cache is cleared only after
        // every ad has been destroyed.
        adCache.values.forEach {
            // 释放广告
            it.adView?.let { view -> DisplayHelper.removeFromParent(view) }
            AdLog.d(TAG, "release ad ${it.requestId} , host ${host.javaClass.name}")
            it.destroy()
        }
        adCache.clear()
        AdLog.d(TAG, "all ad released, unregisterActivityLifecycleCallbacks." )
        // After this, lifecycle events stop calling release(), so a VIP host triggers it only on
        // the first matching event.
        host.application.unregisterActivityLifecycleCallbacks(this)
        onRelease(host)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityStarted(activity: Activity) {
        if (willReleaseAd(activity)) {
            AdLog.d(TAG, "${activity.javaClass.name} onActivityStarted called, start to release ad." )
            release()
        }
    }

    private fun willReleaseAd(activity: Activity): Boolean {
        // Both conditions are required. A non-VIP host keeps its ads until release() is called
        // directly or the host is destroyed.
        return activity == host && AdSdk.isVip
    }

    override fun onActivityResumed(activity: Activity) {

    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        if (willReleaseAd(activity)) {
            AdLog.d(TAG, "${activity.javaClass.name} onActivitySaveInstanceState called, start to release ad." )
            release()
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activity == host) {
            AdLog.d(TAG, "${activity.javaClass.name} onActivityDestroyed called, start to release ad." )
            release()
        }
    }

    /**
     * adRequestId to ad
     */
    private val adCache = hashMapOf<String, Ad>()

    companion object {
        private const val TAG = "CJAdSdk.AdAutoRelease"
    }
}
