package cj.youdao.ydasr.asrengine.model

/**
 * 识别openapi 返回数据类
 *
 */
data class AsrDetailError(val code: String?,
                          val des: String?)
