/*
 * Starts the main flow as a SequenceWorkFlow of four nodes on the given page, whose completion
 * lambda only logs.
 */
package com.ralterix.android.statistics.workflow

import android.app.Activity
import com.ralterix.android.statistics.core.PrivacyDialogBlockChain
import com.ralterix.android.statistics.core.VipDialogBlockChain
import com.ralterix.android.statistics.utils.AdLog

object WorkFlows {

    interface MainFlowCallback {
        fun showPrivacyDialog(chain: PrivacyDialogBlockChain, isSecondConfirm: Boolean)

        /**
         * Default builds on showPrivacyDialog, so implementers supply only showPrivacyDialog and
         * showVipDialog.
         */
        fun showPrivacyConfirmDialog(chain: PrivacyDialogBlockChain) {
            showPrivacyDialog(chain, isSecondConfirm = true)
        }

        fun showVipDialog(chain: VipDialogBlockChain)
    }

    /**
     * 主流程：隐私弹窗（拒绝后由第二个节点再次确认） -> VIP弹窗 -> 插屏广告
     */
    fun startMainFlow(activity: Activity, callback: MainFlowCallback) {
        // Each node gets the same activity, and the dialog nodes share one callback;
        // InterstitialNode takes no callback.
        SequenceWorkFlow(
            listOf(
                PrivacyDialogNode(activity, callback),
                PrivacyDialogNode(activity, callback),
                VipDialogNode(activity, callback),
                InterstitialNode(activity)
            )
        ) {
            AdLog.d("CJAdSdk.WorkFlow", "main flow complete.")
        }.start()
    }
}
