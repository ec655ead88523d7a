/*
 * Interface for a workflow engine: start, and next, which carries the previous node's data.
 */
package com.ralterix.android.statistics.workflow

/**
 * 通用流程工作路径引擎
 */
interface WorkFlow {
    /**
     * `data`：前一节点的返回数据
     */
    fun next(data: Any? = null)
    fun start()
}
