/*
 * Acceptance receives the code to continue with; denial receives only a depth count.
 */
package com.ralterix.android.statistics.core

/**
 * 隐私弹窗阻断链：同意后继续，拒绝时按 depth 决定退出或再次确认
 */
interface PrivacyDialogBlockChain {
    fun onAccept(afterCall: () -> Unit)

    fun onDenied(depth: Int)
}
