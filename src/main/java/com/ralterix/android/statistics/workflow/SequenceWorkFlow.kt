/*
 * Runs nodes one at a time in list order, skipping any whose enterCondition is false. start enters
 * the first qualifying node, and next enters the first qualifying node after the current one.
 * onComplete runs only when next finds no later node.
 */
package com.ralterix.android.statistics.workflow

import com.ralterix.android.statistics.utils.AdLog

/**
 * A sequence work flow, supports enterCondition to determine whether to enter or skip.
 */
class SequenceWorkFlow(
    private val nodes: List<WorkFlowNode>,
    private val onComplete: () -> Unit = {}
) : WorkFlow {

    private var currentNode: WorkFlowNode? = null

    override fun start() {
        // If no node qualifies, nothing is entered and onComplete is not called here.
        currentNode = nodes.find {
            it.enterCondition()
        }
        currentNode?.enter(this)
    }

    override fun next(data: Any?) {

        if (currentNode == null) {
            AdLog.e("CJAdSdk.WorkFlow", "current node is null, forget to call start() ? ")
            return
        }

        // indexOf returns the first match, so a node listed twice is always found at its first
        // position.
        val currentNodeIndex = nodes.indexOf(currentNode!!)
        if (currentNodeIndex == -1) return

        val nextNode = nodes.withIndex().find {
            it.index > currentNodeIndex && it.value.enterCondition()
        }?.value

        currentNode = nextNode
        currentNode?.let {
            AdLog.d("CJAdSdk.WorkFlow", "nextNode found, ready to enter.")
            it.enter(this, data)
        } ?: {
            AdLog.d("CJAdSdk.WorkFlow", "nextNode not found, work flow exit.")
            onComplete.invoke()
        }()

    }

}
