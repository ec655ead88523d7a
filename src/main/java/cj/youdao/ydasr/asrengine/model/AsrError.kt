package cj.youdao.ydasr.asrengine.model

/**
 * ASR 识别错误返回  openapi
 */
data class AsrError(
    val asrDetailError: AsrDetailError,
    val asrErrorMsg: AsrErrorMsg = AsrErrorMsg.UNKNOWN,
    var requestId: String? = "")
