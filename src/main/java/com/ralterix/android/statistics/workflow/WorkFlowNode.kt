/*
 * Flow step contract: enter does the work; by default exit passes data to workFlow.next.
 */
package com.ralterix.android.statistics.workflow

/**
 * 流程节点
 */
interface WorkFlowNode {
    fun enterCondition(): Boolean = true

    fun enter(workFlow: WorkFlow, data: Any? = null)

    fun exit(workFlow: WorkFlow, data: Any? = null) {
        workFlow.next(data)
    }
}
