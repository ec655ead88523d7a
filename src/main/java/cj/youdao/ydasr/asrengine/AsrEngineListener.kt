/*
 * Callbacks that an engine raises as its connection opens, reconnects, closes, fails or delivers a
 * result.
 */
package cj.youdao.ydasr.asrengine

import cj.youdao.ydasr.asrengine.model.AsrError
import cj.youdao.ydasr.asrengine.model.AsrResult

interface AsrEngineListener {

    fun onConnect()

    fun onDisconnect(requestId: String? = "")

    fun onError(error: AsrError)

    fun onReconnect()
    fun onNext(result: AsrResult)
}
