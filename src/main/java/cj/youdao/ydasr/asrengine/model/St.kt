/*
 * Every field is nullable except partial, which defaults to true when the constructor omits it.
 */
package cj.youdao.ydasr.asrengine.model

data class St(
    val bg: Int?,
    val sentence: String?,
    val partial: Boolean = true,
    val type: Int?,
    val ws: List<W>?,
    val ed: Int?
)
