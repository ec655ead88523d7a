/*
 * Shows the configured businessId as a small floating label at the top-right of each activity it
 * is registered to observe. A resumed activity gets the label if an id is already known; an
 * activity created while the id is still empty instead collects the id flow in the app scope and
 * attaches the label for each value it receives. These collection jobs are kept per activity and
 * cancelled when that activity is destroyed, and the companion functions do the view work.
 */
package com.ralterix.android.statistics.core

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.ralterix.android.statistics.R
import com.ralterix.android.statistics.repository.localcache.AdConfigCache
import com.ralterix.android.statistics.utils.AdLog
import com.ralterix.android.statistics.utils.DisplayHelper
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * 显示 BidFloat 的浮窗逻辑
 */
class BidFloatManager : Application.ActivityLifecycleCallbacks {
    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // attach businessId float
        if (AdConfigCache.businessId.isEmpty()) {
            AdLog.d("CJAdSdk", "businessId is empty , start to observe flow.")
            // The job is stored per activity so onActivityDestroyed can cancel it; isChanged stays
            // false here, so a label already shown is not replaced by a later id.
            jobs[activity] = AdSdk.appScope.launch {
                AdConfigCache.businessIdFlow.collectLatest {
                    attachBidView(activity, it)
                }
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityResumed(activity: Activity) {
        // Empty ids return early inside attachBidView, and an existing label is kept, so repeated
        // resumes add no duplicates.
        attachBidView(activity, AdConfigCache.businessId)
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        jobs.remove(activity)?.let {
            AdLog.d("CJAdSdk", "cancel businessId collect.")
            it.cancel()
        }
    }
    private val jobs = hashMapOf<Activity, Job>()

    companion object {
        /**
         * 在内容根布局右上角添加显示 businessId 的浮窗；已存在时仅在 isChanged 为 true 时再次添加
         */
        internal fun attachBidView(
            activity: Activity,
            businessId: String,
            isChanged: Boolean = false
        ) {
            if (businessId.isEmpty()) {
                return
            }
            val rootView = activity.window.decorView.findViewById<FrameLayout>(android.R.id.content)

            rootView.run {
                // The lookup matches the TextView inside a previously inflated label; when
                // isChanged is false, finding it ends the call.
                findViewById<View>(R.id.id_bid_float_view)?.let {
                    if (!isChanged) {
                        return
                    }
                }
                val businessIdView = LayoutInflater.from(activity).inflate(R.layout.layout_bid, null)
                val tv =
                    businessIdView.findViewById<TextView>(R.id.id_bid_float_view)
                tv.text = businessId
                val layParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                layParams.gravity = Gravity.END
                val statusBarHeight = DisplayHelper.getStatusBarHeight(activity)
                // Example: a 24px status bar gives a 24px top margin, while a height of 0 gives
                // 30dp instead; END gravity with a 10dp right margin keeps the label in the
                // top-right corner.
                val topMargin = if (statusBarHeight > 0) statusBarHeight else DisplayHelper.dpToPx(30)
                layParams.setMargins(layParams.leftMargin, topMargin, DisplayHelper.dpToPx(10), layParams.bottomMargin
                )
                addView(businessIdView, layParams)
            }
        }

        internal fun removeBidView(activity: Activity) {
            val rootView = activity.window.decorView.findViewById<FrameLayout>(android.R.id.content)
            rootView.run {
                val bidView = findViewById<TextView>(R.id.id_bid_float_view) ?: return@run
                removeView(bidView)
            }
        }
    }
}
