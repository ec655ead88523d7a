/*
 * Callback set through which WsManager reports connection events; every method defaults to doing
 * nothing, so an implementer overrides only the events it needs.
 */
package com.youdao.ydasr.common.ws

import okhttp3.Response
import okio.ByteString

interface WsStatusListener {
    /** 当连接成功 */
    open fun onOpen(response: Response) = Unit

    /** 当收到二进制消息 */
    open fun onMessage(bytes: ByteString) = Unit

    /** 当收到文本消息 */
    open fun onMessage(text: String) = Unit

    /** 当连接关闭(对方正在关闭连接) */
    open fun onClosing(code: Int, reason: String) = Unit

    /** 当连接关闭 */
    open fun onClosed(code: Int, reason: String) = Unit

    /** 当请求失败、连接失败、网络异常 */
    open fun onFailure(reason: String) = Unit

    /** 当重连请求 */
    open fun onReconnect() = Unit
}
