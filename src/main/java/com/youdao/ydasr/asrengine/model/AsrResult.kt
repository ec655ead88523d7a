package com.youdao.ydasr.asrengine.model

/**
 * 翻译识别结果 返回类
 */
data class AsrResult(
    val result: NewResult?,
    val errorCode: String?,
    val action: String?,
    var lang: String?
)
