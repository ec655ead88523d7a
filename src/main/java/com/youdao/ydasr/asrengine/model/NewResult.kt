package com.youdao.ydasr.asrengine.model

/**
 * 一句识别结果: context 原文, tranContent 译文, partial 是否中间结果, bg/eg 起止时间
 */
data class NewResult(
    val context: String?,
    val tranContent: String?,
    val partial: Boolean?,
    val segId: Int?,
    val bg: Int?,
    val eg: Int?
)
