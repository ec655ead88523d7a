/*
 * Holds one recognition response, whose result list may be null, and can join the sentences of its
 * entries into one string.
 */
package cj.youdao.ydasr.asrengine.model

import com.google.gson.annotations.JsonAdapter

/**
 * asr识别结果 返回类
 */
data class AsrResult(@JsonAdapter(StringAsNullTypeAdapter::class) val result: List<Result>?,
                     val errorCode: String?,
                     var msg: String?,
                     var requestId: String?,
                     var lang: String?,
                     var closeCode: String? = "",
                     val action : String? = "recognition",
                     var isLast : Boolean = false) {

    /**
     * Joins each entry's sentence with the default ", " separator and uses "" for a missing st or
     * sentence, so entries "a" and null give "a, ".
     */
    fun printSentence(): String {
        return if (result != null) {
            result.joinToString(transform = { it.st?.sentence ?: "" })
        } else {
            ""
        }
    }
}
