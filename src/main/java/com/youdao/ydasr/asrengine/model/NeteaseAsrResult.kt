/*
 * Maps onto AsrResult: text becomes context, partial is true unless isFinal is true, action is
 * "recognition".
 */
package com.youdao.ydasr.asrengine.model

/**
 * Netease 识别结果, 转为 [AsrResult] 交给识别监听
 */
data class NeteaseAsrResult(
    val code: String?,
    val text: String?,
    val isFinal: Boolean?
) {
    fun toAsrResult(): AsrResult {
        return AsrResult(NewResult(text, null, isFinal != true, null, null, null), code, "recognition", null)
    }
}
