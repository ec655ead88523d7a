package com.ralterix.android.statistics.repository.model

/**
 * 本地信息流广告；every field is nullable, like the other local ad beans.
 */
data class FeedBean(
    var id: String?,
    var jump_type: String?,
    var jump_url: String?,
    var img_url: String?,
    var title: String?
)
