/*
 * Video ad data: a video URL, a jump target and an image URL.
 */
package com.ralterix.android.statistics.repository.model

data class VideoBean(
    var videoUrl: String?,
    var jumpType: String?,
    var jumpUrl: String?,
    var imgUrl: String?
)
