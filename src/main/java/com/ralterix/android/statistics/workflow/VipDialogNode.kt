/*
 * Shows the VIP dialog once during the main flow, then turns the user's choice into reward-ad
 * playback and leaves the flow through exit. The node is skipped if the dialog was already shown
 * or the activity is closing. The callback displays the dialog and calls the chain's overrides.
 */
package com.ralterix.android.statistics.workflow

import android.app.Activity
import com.ralterix.android.statistics.core.AdLoaders
import com.ralterix.android.statistics.core.ErrorCode
import com.ralterix.android.statistics.core.VipDialogBlockChain
import com.ralterix.android.statistics.repository.localcache.AdLocalCache
import com.ralterix.android.statistics.utils.AdLog

// 主流程 - VIP弹窗节点
class VipDialogNode(
    private val activity: Activity,
    private val callback: WorkFlows.MainFlowCallback,
) :
    WorkFlowNode {

    override fun enterCondition(): Boolean {
        return !AdLocalCache.vipDialogShowed && !activity.isFinishing && !activity.isDestroyed
    }

    override fun enter(workFlow: WorkFlow, data: Any?) {
        // This check runs apart from enterCondition, so a closing activity leaves the node at once
        // instead of showing the dialog.
        if (activity.isFinishing || activity.isDestroyed) {
            // Activity已销毁时跳过
            AdLog.d("CJAdSdk.WorkFlow", "VipDialogNode enter, but activity is destroyed, skip.")
            exit(workFlow)
            return
        }

        val chain = object : VipDialogBlockChain() {
            override fun onAccept(afterCall: (Int) -> Unit, exitFlow: Boolean) {
                // 用户点击同意后，自动触发激励视频
                val rewardCall: (Int) -> Unit = { code ->
                    afterCall(code)
                    if (code == ErrorCode.Success) {
                        // The shown flag is set only after a successful reward, so after a failed
                        // ad enterCondition still lets the dialog appear again.
                        AdLocalCache.vipDialogShowed = true
                        exit(workFlow)
                    } else if (exitFlow) {
                        exit(workFlow)
                    }
                }
                // Both the success lambda and the result callback lead into rewardCall, so
                // afterCall always gets the code before any exit.
                AdLoaders.startRewardAd(activity, null, {
                    rewardCall(ErrorCode.Success)
                }) {
                    rewardCall(it)
                }
            }

            override fun deniedWithAd(onReward: (Int) -> Unit, exitFlow: Boolean) {
                AdLoaders.startRewardAd(activity, null, {
                    onReward(ErrorCode.Success)
                    exit(workFlow)
                }, {
                    onReward(it)
                    // For a failure code, the node exits only when exitFlow is true; otherwise it
                    // stays in the flow.
                    if (it == ErrorCode.Success) {
                        exit(workFlow)
                    } else if (exitFlow) {
                        exit(workFlow)
                    }
                })
            }

            override fun onDenied() {
                exit(workFlow)
            }

        }

        callback.showVipDialog(chain)
        AdLog.d("CJAdSdk.WorkFlow", "VipDialogNode enter, show vip dialog.")
    }
}
