/*
 * Delivers each event to at most one observer through a conflated channel, so an unread event is
 * replaced by the newest one. Sends succeed only while the receiver flag is set. observe sets the
 * flag, and its job's completion clears it.
 */
package com.ralterix.android.statistics.workflow

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * 单接收者事件总线
 * 用于只允许一个接收者接收的消息如SDK内部消息传递
 */
object SingleReceiverEventBus {

    /**
     * CONFLATED keeps only the latest unreceived event, so trySend overwrites it rather than
     * failing on a full buffer.
     */
    val eventChannel = Channel<SingleReceiverEvent>(Channel.CONFLATED)
    val hasReceiver = AtomicBoolean(false)

    private fun trySend(event: SingleReceiverEvent): Boolean {
        // If no receiver is set, this short-circuits: the event is never offered to the channel
        // and false is returned.
        return hasReceiver.get() && eventChannel.trySend(event).isSuccess
    }

    /**
     * 发送事件回调
     * @param owner 生命周期所有者
     * @param event 事件
     * @param onFinished 事件状态回调，成功则发送了，失败没有发送
     */
    fun sendSafely(
        owner: LifecycleOwner,
        event: SingleReceiverEvent,
        onFinished: (Boolean) -> Unit = {}
    ) {
        owner.lifecycleScope.launch {
            onFinished(trySend(event))
        }
    }

    fun observe(
        owner: LifecycleOwner,
        minActiveState: Lifecycle.State = Lifecycle.State.STARTED,
        onEvent: (SingleReceiverEvent) -> Unit
    ) {
        hasReceiver.set(true)
        owner.lifecycleScope.launch {
            owner.repeatOnLifecycle(minActiveState) {
                for (event in eventChannel) {
                    onEvent(event)
                }
            }
        }.invokeOnCompletion {
            hasReceiver.set(false) // 自动解除
        }
    }
}
