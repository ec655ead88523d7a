package com.ralterix.android.statistics.repository.model

/**
 * 本地插屏广告；every field is nullable, like the other local ad beans.
 */
data class InsertBean(
    var id: String?,
    var jump_type: String?,
    var jump_url: String?,
    var img_url: String?
)
