/*
 * Implements the ad repository over the Retrofit service built by AdHttpClient. Every endpoint
 * goes through request, which turns a thrown exception or a non-success response into
 * Result.Error. Report endpoints add a step that swaps a null payload for Unit. Config results are
 * saved through their beans only on success, and the two switch loads are cold flows that repeat
 * the request on each collection.
 */
package com.ralterix.android.statistics.repository.impl

import com.ralterix.android.statistics.core.ErrorCode
import com.ralterix.android.statistics.network.AdHttpClient
import com.ralterix.android.statistics.network.ApiResponse
import com.ralterix.android.statistics.network.BusinessException
import com.ralterix.android.statistics.network.Result
import com.ralterix.android.statistics.repository.AdRepository
import com.ralterix.android.statistics.repository.ReportHelper
import com.ralterix.android.statistics.repository.localcache.AdLocalCache
import com.ralterix.android.statistics.repository.model.AdConfigBean
import com.ralterix.android.statistics.repository.model.AdLoopPlayBean
import com.ralterix.android.statistics.repository.model.BlackBean
import com.ralterix.android.statistics.repository.model.FeedBean
import com.ralterix.android.statistics.repository.model.InsertBean
import com.ralterix.android.statistics.repository.model.ReportBehaviorBean
import com.ralterix.android.statistics.repository.model.SplashBean
import com.ralterix.android.statistics.repository.model.VideoBean
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class AdRepositoryImpl : AdRepository {
    /**
     * A getter, so the lazy service is first built on the first request, not when this object is
     * created.
     */
    private val service get() = AdHttpClient.adApiService

    /**
     * A response with a code other than 200/0 becomes its BusinessException; a failed call
     * becomes ErrorNetworkInvalid.
     */
    private suspend fun <T> request(call: suspend () -> ApiResponse<T>): Result<T> {
        // Anything the call throws, including a timeout under the client's 15 s limits, ends here
        // with the exception's message.
        val response = try {
            call()
        } catch (e: Exception) {
            return Result.Error(BusinessException(ErrorCode.ErrorNetworkInvalid, e.message))
        }
        // On failure the server's own code and msg become the error, so callers can tell server
        // rejections from network faults.
        return if (response.isSuccessful()) {
            Result.Success(response.data)
        } else {
            Result.Error(BusinessException(response.code, response.msg))
        }
    }

    /**
     * Turns Result<Any?> into Result<Any>: e.g. a success with a null body becomes Success(Unit);
     * an Error passes through unchanged.
     */
    private suspend fun report(call: suspend () -> ApiResponse<Any?>): Result<Any> =
        when (val result = request(call)) {
            is Result.Success -> Result.Success(result.data ?: Unit)
            is Result.Error -> result
        }

    override fun loadAdSwitchV4(): Flow<Result<AdConfigBean>> = flow {
        // also runs save() before emit, so the config is cached before a collector sees it.
        emit(request { service.getAdSwitchV4() }.also { if (it is Result.Success) it.data.save() })
    }

    override fun loadAdSwitchV5(oaid: String): Flow<Result<AdConfigBean>> = flow {
        // Same as V4 with the oaid in the parameter map.
        emit(request { service.getAdSwitchV5(mapOf("oaid" to oaid)) }.also { if (it is Result.Success) it.data.save() })
    }

    override suspend fun launchApp(oaid: String): Result<ReportBehaviorBean> =
        request { service.launchApp(hashMapOf("oaid" to oaid)) }

    /**
     * The random loaders send an empty map.
     */
    override suspend fun loadRandomFeed(): Result<FeedBean> = request { service.randomAdFeed(hashMapOf()) }

    override suspend fun loadRandomVideo(): Result<VideoBean> = request { service.randomAdVideo(hashMapOf()) }

    override suspend fun loadRandomSplash(): Result<SplashBean> = request { service.randomAdSplash(hashMapOf()) }

    override suspend fun loadRandomInsert(): Result<InsertBean> = request { service.randomAdInsert(hashMapOf()) }

    override suspend fun loadFeedAd(id: String): Result<FeedBean> = request { service.getAdFeed(hashMapOf("id" to id)) }

    override suspend fun loadInsertAd(id: String): Result<InsertBean> =
        request { service.getAdInsert(hashMapOf("id" to id)) }

    /**
     * Saves before returning, so callers see the loop config already stored.
     */
    override suspend fun loadAdLoopConfig(): Result<AdLoopPlayBean> =
        request { service.getAdLoopPlayConfig(hashMapOf()) }.also { if (it is Result.Success) it.data.save() }

    /**
     * Reads the total cpm from AdLocalCache at call time and sends it as text.
     */
    override suspend fun reportAccessCpm(): Result<Any> =
        report { service.reportBehavior(hashMapOf("type" to "accessCpm", "cpm" to AdLocalCache.totalCpm.toString())) }

    override suspend fun reportActive(): Result<Any> = report { service.reportBehavior(hashMapOf("type" to "active")) }

    override suspend fun reportReactive(): Result<Any> = report { service.reportBehavior(hashMapOf("type" to "reactive")) }

    override suspend fun reportAdEvent(
        requestId: String,
        eventType: ReportHelper.AdEventType,
        platformId: String,
        adPosition: ReportHelper.AdPositionType,
        cpm: Int,
        errorCode: String?
    ): Result<Any> {
        // cpm stays an Int here, while reportCpm sends its cpm as a string.
        val params = hashMapOf<String, Any>(
            "requestId" to requestId,
            "eventType" to eventType.name,
            "platformId" to platformId,
            "adPosition" to adPosition.name,
            "cpm" to cpm,
        )
        // A null errorCode leaves the key out instead of sending null.
        errorCode?.let { params["errorCode"] = it }
        return report { service.eventReport(params) }
    }

    override suspend fun reportCpm(
        platformId: String,
        cpm: Int,
        adPositionType: ReportHelper.AdPositionType
    ): Result<Any> = report {
        service.reportCpm(hashMapOf("platformId" to platformId, "cpm" to cpm.toString(), "adPosition" to adPositionType.name))
    }

    /**
     * Reads the oaid from AdLocalCache at call time; ReportHelper.updateBlackId stores the
     * result's flag.
     */
    override suspend fun updateBlackId(): Result<BlackBean> =
        request { service.getBlackId(hashMapOf("oaid" to AdLocalCache.oaid)) }
}
