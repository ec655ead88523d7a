/*
 * Host-supplied view contract: the splash page builds its layout through createContentView, then
 * drives the progress animation and the ad container.
 */
package com.ralterix.android.statistics.core.splash

import android.app.Activity
import android.view.View
import android.view.ViewGroup

/**
 * 开屏页视图：接入方提供，开屏页用它做内容视图、进度动画和广告容器
 */
interface SplashAdView {
    fun createContentView(activity: Activity): View

    fun startProgressAnimation()

    fun cancelProgressAnimation()

    /** 广告容器，createContentView 之后可用 */
    fun findSplashContainer(): ViewGroup

    fun removeAllViewsInContainer()
}
