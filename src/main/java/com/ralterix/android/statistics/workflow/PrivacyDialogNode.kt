/*
 * Workflow step that asks the user to accept privacy terms through the host callback. Its Int data
 * picks either the first dialog or a confirmation dialog. Each dialog reports back through a
 * PrivacyDialogBlockChain: accepting stores agreement and exits, and denying either ends the
 * process or passes a depth on.
 */
package com.ralterix.android.statistics.workflow

import android.app.Activity
import android.os.Process
import com.ralterix.android.statistics.core.PrivacyDialogBlockChain
import com.ralterix.android.statistics.repository.localcache.AdLocalCache
import com.ralterix.android.statistics.utils.AdLog
import kotlin.system.exitProcess

class PrivacyDialogNode(
    private val activity: Activity,
    private val callback: WorkFlows.MainFlowCallback
) : WorkFlowNode {


    /**
     * Entered only while agreement is not yet stored and the activity can still show UI.
     */
    override fun enterCondition(): Boolean {
        return !AdLocalCache.isPrivacyAgree
                && !activity.isFinishing
                && !activity.isDestroyed
    }


    override fun enter(workFlow: WorkFlow, data: Any?) {
        if (activity.isFinishing || activity.isDestroyed) {
            AdLog.d("CJAdSdk.WorkFlow", "PrivacyDialogNode enter, but activity is destroyed, skip.")
            exit(workFlow)
            return
        }

        when {
            ((data as? Int) ?: 0) <= 0 -> {
                // Null or non-Int data counts as 0 and gets the first dialog; data 2, for example,
                // falls to the else branch and the confirm dialog.
                val blockChain = object : PrivacyDialogBlockChain {
                    override fun onAccept(afterCall: () -> Unit) {
                        // Stored before exit, so this node's enterCondition returns false from
                        // then on.
                        AdLocalCache.isPrivacyAgree = true
                        AdLog.d("CJAdSdk.WorkFlow", "PrivacyDialog onAccept.")
                        afterCall.invoke()
                        exit(workFlow)
                    }

                    override fun onDenied(depth: Int) {
                        // Depth 0 or below ends the app; depth 1, for example, exits the node with
                        // 1 as its data.
                        if (depth <= 0) {
                            Process.killProcess(Process.myPid())
                            exitProcess(0)
                        } else {
                            exit(workFlow, depth)
                        }
                    }

                }
                callback.showPrivacyDialog(chain = blockChain, isSecondConfirm = false)
                AdLog.d("CJAdSdk.WorkFlow", "PrivacyDialogNode enter, show privacy dialog.")
            }

            else -> {
                val blockChain = object : PrivacyDialogBlockChain {
                    override fun onAccept(afterCall: () -> Unit) {
                        AdLocalCache.isPrivacyAgree = true
                        AdLog.d("CJAdSdk.WorkFlow", "PrivacyConfirmDialog onAccept.")
                        afterCall.invoke()
                        exit(workFlow)
                    }

                    // Unlike the first dialog, a positive depth here neither exits nor ends the
                    // process, so the flow stays on this node.
                    override fun onDenied(depth: Int) {
                        if (depth <= 0) {
                            Process.killProcess(Process.myPid())
                            exitProcess(0)
                        }
                    }

                }
                callback.showPrivacyConfirmDialog(chain = blockChain)
                AdLog.d("CJAdSdk.WorkFlow", "PrivacyDialogNode enter, show privacy confirm dialog.")
            }
        }
    }

}
