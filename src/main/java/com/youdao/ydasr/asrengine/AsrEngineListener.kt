/*
 * Callback contract through which an ASR engine reports connection changes, failures and
 * recognition results.
 */
package com.youdao.ydasr.asrengine

import com.youdao.ydasr.asrengine.model.AsrResult
import cj.youdao.ydasr.asrengine.model.AsrResultCode

interface AsrEngineListener {
    fun onConnect()
    fun onDisconnect()
    fun onReconnect()
    fun onError(result: AsrResultCode)
    fun onNext(result: AsrResult)
}
