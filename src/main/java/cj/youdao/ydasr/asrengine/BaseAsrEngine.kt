/*
 * Common contract for engines that connect, send text or binary messages, and disconnect.
 */
package cj.youdao.ydasr.asrengine

import cj.youdao.ydasr.AsrParams

abstract class BaseAsrEngine(val mAsrEngineListener: AsrEngineListener, params: AsrParams) {

    abstract fun connect()

    abstract fun sendMsg(str: String)

    abstract fun sendMsg(data: ByteArray)

    abstract fun disconnect()

    abstract fun cancelConnect()

}
