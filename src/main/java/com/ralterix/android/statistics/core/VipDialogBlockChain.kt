/*
 * Both reward paths take a result callback and an exitFlow flag that defaults to false; onDenied
 * takes neither.
 */
package com.ralterix.android.statistics.core

/**
 * VIP弹窗阻断链：同意或拒绝后都可以看激励视频，回调参数为结果码（200 为成功）
 */
abstract class VipDialogBlockChain {
    abstract fun onAccept(afterCall: (Int) -> Unit, exitFlow: Boolean = false)

    abstract fun deniedWithAd(onReward: (Int) -> Unit, exitFlow: Boolean = false)

    abstract fun onDenied()
}
