/*
 * Holds the loop-play strategy strings for four ad formats, with JSON keys set by Gson's
 * SerializedName. save pushes each string into AdLoopPlayCache through its own setter. An empty
 * string, which is also each field's default, is replaced by the fixed code "101001" first, so the
 * cache never receives an empty value.
 */
package com.ralterix.android.statistics.repository.model

import com.google.gson.annotations.SerializedName
import com.ralterix.android.statistics.repository.localcache.AdLoopPlayCache

data class AdLoopPlayBean(
    /**
     * 激励视频轮播策略  101编号100:全平台:线序以后台为准,以后台为主
     */
    @SerializedName("videoLoopPlay")
    var videoLoopPlay: String="",
    /**
     * 信息流轮播策略  101编号100:全平台:线序以后台为准,以后台为主
     */
    @SerializedName("feedLoopPlay")
    var feedLoopPlay: String="",
    /**
     * 开屏轮播策略  101编号100:全平台:线序以后台为准,以后台为主
     */

    @SerializedName("splashLoopPlay")
    var splashLoopPlay: String="",
    /**
     * 插屏广告轮播策略  101编号100:全平台:线序以后台为准,以后台为主
     */

    @SerializedName("insertLoopPlay")
    var insertLoopPlay: String=""
){
    /**
     * Each field is checked on its own. For example, an empty feedLoopPlay stores "101001", while
     * a filled videoLoopPlay is stored unchanged.
     */
    fun save(){
        if (videoLoopPlay.isEmpty()){
            AdLoopPlayCache.setVideoLoopPlay("101001")
        }else{
            AdLoopPlayCache.setVideoLoopPlay(videoLoopPlay)
        }
        if (feedLoopPlay.isEmpty()){
            AdLoopPlayCache.setFeedLoopPlay("101001")
        }else{
            AdLoopPlayCache.setFeedLoopPlay(feedLoopPlay)
        }
        if (splashLoopPlay.isEmpty()){
            AdLoopPlayCache.setSplashLoopPlay("101001")
        }else{
            AdLoopPlayCache.setSplashLoopPlay(splashLoopPlay)
        }
        if (insertLoopPlay.isEmpty()){
            AdLoopPlayCache.setInsertLoopPlay("101001")
        }else{
            AdLoopPlayCache.setInsertLoopPlay(insertLoopPlay)
        }
    }
}
