/*
 * Workflow step like the plain interstitial node, but the ad is shown only for non-null data; in
 * both cases the same data is passed on when the node exits.
 */
package com.ralterix.android.statistics.workflow

import android.app.Activity
import com.ralterix.android.statistics.core.AdLoaders
import com.ralterix.android.statistics.utils.AdLog

/*
 * 插屏广告节点，data 为空时直接退出
 */
class InterstitialWithDataCheckNode(private val activity: Activity) : WorkFlowNode {

    override fun enter(workFlow: WorkFlow, data: Any?) {



        data?.let {
            AdLog.d("CJAdSdk.WorkFlow", "InterstitialNode enter.")
            AdLoaders.startInterstitialAd(activity = activity) {
                exit(workFlow, data)
            }
        }?:exit(workFlow, data)

    }
}
