/*
 * Holds four nullable fields: the strings w and wp, and the integers wb and we.
 */
package cj.youdao.ydasr.asrengine.model

data class W(
    val w: String?,
    val wp: String?,
    val wb: Int?,
    val we: Int?
)
