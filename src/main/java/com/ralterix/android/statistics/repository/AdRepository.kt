/*
 * Declares the ad operations the library relies on: loading ad switch configuration, fetching
 * random or identified feed, insert, splash and video ads, reading loop-play settings, and sending
 * launch, activity, CPM and ad-event reports. Only the two switch loaders return a Flow of Result.
 * Every other operation is a suspend function that returns a single Result, so it must be called
 * from a coroutine.
 */
package com.ralterix.android.statistics.repository

import com.ralterix.android.statistics.network.Result
import com.ralterix.android.statistics.repository.model.AdConfigBean
import com.ralterix.android.statistics.repository.model.AdLoopPlayBean
import com.ralterix.android.statistics.repository.model.BlackBean
import com.ralterix.android.statistics.repository.model.FeedBean
import com.ralterix.android.statistics.repository.model.InsertBean
import com.ralterix.android.statistics.repository.model.ReportBehaviorBean
import com.ralterix.android.statistics.repository.model.SplashBean
import com.ralterix.android.statistics.repository.model.VideoBean
import kotlinx.coroutines.flow.Flow

interface AdRepository {

    fun loadAdSwitchV4(): Flow<Result<AdConfigBean>>
    /**
     * Unlike V4, this variant needs the caller to supply an oaid string.
     */
    fun loadAdSwitchV5(oaid: String): Flow<Result<AdConfigBean>>
    suspend fun launchApp(oaid: String): Result<ReportBehaviorBean>
    suspend fun loadRandomFeed(): Result<FeedBean>
    suspend fun loadRandomVideo(): Result<VideoBean>
    suspend fun loadRandomSplash(): Result<SplashBean>
    suspend fun loadRandomInsert(): Result<InsertBean>
    suspend fun loadFeedAd(id: String): Result<FeedBean>
    suspend fun loadInsertAd(id: String): Result<InsertBean>
    suspend fun loadAdLoopConfig(): Result<AdLoopPlayBean>
    suspend fun reportAccessCpm(): Result<Any>
    suspend fun reportActive(): Result<Any>
    suspend fun reportReactive(): Result<Any>
    /**
     * errorCode may be null, so an event can be reported without an error code.
     */
    suspend fun reportAdEvent(
        requestId: String,
        eventType: ReportHelper.AdEventType,
        platformId: String,
        adPosition: ReportHelper.AdPositionType,
        cpm: Int,
        errorCode: String?
    ): Result<Any>
    suspend fun reportCpm(platformId: String,cpm : Int,adPositionType: ReportHelper.AdPositionType): Result<Any>
    suspend fun updateBlackId(): Result<BlackBean>
}
