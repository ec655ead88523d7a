/*
 * Declares the Retrofit endpoints for ad switches, ad content, blacklist lookup and event,
 * behavior, revenue and IP reporting, all as suspending form-encoded POSTs under the v5 path. Each
 * method sends its map argument as form fields in the request body. It returns the parsed body as
 * an ApiResponse of the model type it names. No method shares state or needs calls in a set order;
 * callers build the parameter maps. Methods whose map defaults to an empty HashMap can be called
 * with no arguments.
 */
package com.ralterix.android.statistics.repository.service

import com.ralterix.android.statistics.network.ApiResponse
import com.ralterix.android.statistics.repository.model.AdConfigBean
import com.ralterix.android.statistics.repository.model.AdLoopPlayBean
import com.ralterix.android.statistics.repository.model.BlackBean
import com.ralterix.android.statistics.repository.model.FeedBean
import com.ralterix.android.statistics.repository.model.InsertBean
import com.ralterix.android.statistics.repository.model.ReportBehaviorBean
import com.ralterix.android.statistics.repository.model.ReportIpBean
import com.ralterix.android.statistics.repository.model.SplashBean
import com.ralterix.android.statistics.repository.model.VideoBean
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Retrofit builds the implementation at runtime, and a null key or value in any field map makes it
 * throw before anything is sent. getAdSwitchV5 and getAdSwitchV4 both post to the same
 * getAdSwitchV7 path with the same parameter and response types.
 */
interface AdApiService {
    // 事件上报
    @FormUrlEncoded
    @POST("v5/report/eventReport")
    suspend fun eventReport(@FieldMap params: HashMap<String, Any>): ApiResponse<Any?>

    // 获取广告开关
    @FormUrlEncoded
    @POST("v5/ad/getAdSwitchV7")
    suspend fun getAdSwitchV5(@FieldMap params: Map<String, String> = HashMap()): ApiResponse<AdConfigBean>

    // 获取广告开关
    @FormUrlEncoded
    @POST("v5/ad/getAdSwitchV7")
    suspend fun getAdSwitchV4(@FieldMap params: Map<String, String> = HashMap()): ApiResponse<AdConfigBean>

    // 信息流
    @FormUrlEncoded
    @POST("v5/app/ad/getAdFeed")
    suspend fun getAdFeed(@FieldMap params: HashMap<String, String>): ApiResponse<FeedBean>

    // 插屏广告
    @FormUrlEncoded
    @POST("v5/app/ad/getAdInsert")
    suspend fun getAdInsert(@FieldMap params: HashMap<String, String>): ApiResponse<InsertBean>

    // 轮播广告配置
    @FormUrlEncoded
    @POST("v5/app/ad/getShuquAdPlayConfig")
    suspend fun getAdLoopPlayConfig(
        @FieldMap params: HashMap<String, String>
    ): ApiResponse<AdLoopPlayBean>

    // 黑名单
    @FormUrlEncoded
    @POST("v5/ad/oaidOrSerialIdBlackV7")
    suspend fun getBlackId(
        @FieldMap params: HashMap<String, Any> = HashMap()
    ): ApiResponse<BlackBean>

    // 启动上报
    @FormUrlEncoded
    @POST("v5/report/launch")
    suspend fun launchApp(@FieldMap params: HashMap<String, String>): ApiResponse<ReportBehaviorBean>

    // 随机信息流
    @FormUrlEncoded
    @POST("v5/app/ad/randomAdFeed")
    suspend fun randomAdFeed(@FieldMap params: HashMap<String, String>): ApiResponse<FeedBean>

    /**
     * Random interstitial ad: same response type as getAdInsert, but from the randomAdInsert path.
     */
    @FormUrlEncoded
    @POST("v5/app/ad/randomAdInsert")
    suspend fun randomAdInsert(@FieldMap params: HashMap<String, String>): ApiResponse<InsertBean>

    // 随机启屏
    @FormUrlEncoded
    @POST("v5/app/ad/randomAdSplash")
    suspend fun randomAdSplash(@FieldMap params: HashMap<String, String>): ApiResponse<SplashBean>

    /**
     * Random video ad: the result holds the video, jump and image URLs of a VideoBean.
     */
    @FormUrlEncoded
    @POST("v5/app/ad/randomAdVideo")
    suspend fun randomAdVideo(@FieldMap params: HashMap<String, String>): ApiResponse<VideoBean>

    // 行为上报
    @FormUrlEncoded
    @POST("v5/report/behavior")
    suspend fun reportBehavior(@FieldMap params: HashMap<String, String>): ApiResponse<Any?>

    // 收益上报
    @FormUrlEncoded
    @POST("v5/report/reportCpm")
    suspend fun reportCpm(@FieldMap params: HashMap<String, String>): ApiResponse<Any?>

    // 上报投放广告
    @FormUrlEncoded
    @POST("v5/report/reportLoadData")
    suspend fun reportLoadData(@FieldMap params: HashMap<String, String>): ApiResponse<Any?>

    /**
     * IP report: the Any-typed map lets callers pass values that are not strings, and the empty
     * default allows a call with no fields. The result comes back as a ReportIpBean.
     */
    @FormUrlEncoded
    @POST("v5/reportIp/report")
    suspend fun doReportIpReport(
        @FieldMap params: HashMap<String, Any> = HashMap()
    ): ApiResponse<ReportIpBean>
}
