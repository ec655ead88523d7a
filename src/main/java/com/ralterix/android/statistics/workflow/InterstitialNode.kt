/*
 * Workflow step that shows an interstitial ad for the given activity and, once the ad loader calls
 * back, exits with the data it received unchanged.
 */
package com.ralterix.android.statistics.workflow

import android.app.Activity
import com.ralterix.android.statistics.core.AdLoaders
import com.ralterix.android.statistics.utils.AdLog

class InterstitialNode(private val activity: Activity) : WorkFlowNode {

    override fun enter(workFlow: WorkFlow, data: Any?) {

        AdLog.d("CJAdSdk.WorkFlow", "InterstitialNode enter.")

        AdLoaders.startInterstitialAd(activity = activity) {
            exit(workFlow, data)
        }

    }
}
