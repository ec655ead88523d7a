/*
 * Sets up the ad statistics stack once per process and then answers whether ads should show. init
 * must run first. It stores the Application context and the AdConfig, registers the splash and
 * bid-float managers for activity lifecycle events, and sets up native CPU info, logging, Umeng,
 * MMKV, BDConvert, the local cache and network monitoring in that order. It then starts an IO
 * coroutine that resolves an OAID, first from Umeng and then from OaidHelper, passes it to the
 * callback on the main thread, and loads remote config before sending launch reports. Later
 * accessors read the stored config and AdConfigCache.
 */
package com.ralterix.android.statistics.core

import android.app.Activity
import android.app.Application
import android.content.Context

import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.bytedance.ads.convert.BDConvert
import com.bytedance.ads.convert.config.BDConvertConfig
import com.ralterix.android.statistics.core.config.AdConfig
import com.ralterix.android.statistics.core.splash.SplashAdManager
import com.ralterix.android.statistics.network.Result
import com.ralterix.android.statistics.repository.Repositories
import com.ralterix.android.statistics.repository.ReportHelper
import com.ralterix.android.statistics.repository.localcache.AdConfigCache
import com.ralterix.android.statistics.repository.localcache.AdLocalCache
import com.ralterix.android.statistics.utils.AdLog
import com.ralterix.android.statistics.utils.NetworkUtils
import com.ralterix.android.statistics.utils.UmengHelper
import com.ralterix.android.sysinfo.CpuDataNativeProvider
import com.tencent.mmkv.MMKV
import com.tencent.mmkv.MMKVLogLevel
import com.umeng.commonsdk.UMConfigure

import java.util.UUID

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 广告SDK 核心接口
 */
object AdSdk {
    /**
     * This is lateinit, so reading it before init assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appContext: Context
    val apiVersion = "V7"
    private val mAndroidId by lazy {
        UUID.randomUUID().toString()
    }

    /**
     * It uses the process-wide lifecycle owner's scope, so the init coroutine is not tied to any
     * single Activity.
     */
    internal val appScope: LifecycleCoroutineScope by lazy {
        ProcessLifecycleOwner.get().lifecycleScope
    }
    /**
     * It is lazy, so the instance registered in init is the same one that getTopActivity queries.
     */
    val splashAdManager by lazy {
        SplashAdManager()
    }

    private val bidFloatManager by lazy {
        BidFloatManager()
    }

    val adImageLoader: AdImageLoader by lazy {
        GlideImageLoader()
    }

    var debug = false

    private var _adConfig: AdConfig? = null

    private var isInitializing = false

    /**
     * Within this object, only Success is ever assigned, by init and startInitGroMore; Error and
     * BlockedByPrivacyDialog are never set here.
     */
    sealed interface AdInitState {
        data object Idle : AdInitState

        data object Success : AdInitState

        data class Error(val code: Int, val message: String?) : AdInitState

        data object BlockedByPrivacyDialog : AdInitState
    }

    /**
     * It starts as Idle and is exposed as a mutable StateFlow, so collectors see each state
     * change.
     */
    val adInitState: MutableStateFlow<AdInitState> = MutableStateFlow(AdInitState.Idle)

    /**
     * SDK 初始化
     * @param adConfig 广告配置信息
     * @param initCallback 初始化完成回调
     */
    fun init(app: Application, adConfig: AdConfig, initCallback: ((oaid: String?) -> Unit)? = null) {
        appContext = app.applicationContext
        app.registerActivityLifecycleCallbacks(splashAdManager)
        app.registerActivityLifecycleCallbacks(bidFloatManager)
        // The library is loaded before initLibrary so its native calls can bind; if the library is
        // missing, System.loadLibrary throws UnsatisfiedLinkError and init stops here.
        System.loadLibrary("cpuinfo-libs")
        CpuDataNativeProvider.initLibrary()
        AdLog.init()
        AdLog.d("CJAdSdk.Init", "AdSdk init start.")
        // The config is stored before the remaining steps run, so isSdkInit returns true and
        // adConfig stops throwing from this point on.
        _adConfig = adConfig

        // 预初始化友盟
        UmengHelper.preInit(app.applicationContext)

        // 初始化mmkv
        AdLog.d("CJAdSdk.Init", "init MMKV.")
        // This must run before preInitBDConvert, whose OAID and Android ID callbacks read
        // AdLocalCache.
        MMKV.initialize(app, MMKVLogLevel.LevelError)

        // 预初始化 BDConvert
        preInitBDConvert(app)

        // 本地缓存
        AdLocalCache.init()


        // 初始化网络监听
        NetworkUtils.init(app.applicationContext)

        // 获取 androidId
        AdLocalCache.safelyGetAndroidId()

        // 初始化友盟
        UmengHelper.init(app.applicationContext)

        // 加载广告配置
        appScope.launch(Dispatchers.IO) {
            // 获取 oaid
            var oaid =
                getOaidFromUM(app.applicationContext)
            // If Umeng returns null or "", the OaidHelper path is tried next with the config's
            // accessPem.
            if (oaid.isNullOrEmpty()) {
                oaid = getOaidFromSdk(app, adConfig.accessPem)
            }

            // A null result becomes "", so the callback and the report calls always get a non-null
            // string.
            val safeOaid = oaid ?: ""

            // The callback runs on the main thread, and the steps below wait until it returns.
            withContext(Dispatchers.Main) {
                initCallback?.invoke(safeOaid)
            }

            // 加载轮播策略，开屏广告据此决定本次是否展示本地开屏
            Repositories.adRepository.loadAdLoopConfig()

            // 加载广告开关
            Repositories.adRepository.loadAdSwitchV5(safeOaid).collect {
                // collect suspends until the flow completes, so the launch report below is sent
                // only after the ad switch has loaded.
                AdLog.d("CJAdSdk.Init", "load ad config result: ${it is Result.Success}")
            }

            //发送appLaunch
            ReportHelper.reportAppLaunch(safeOaid)

            // 更新 black id
            ReportHelper.updateBlackId()

            // 发送 BDConvert 的 launch 事件
            sendBDConvertLaunchEvent(app.applicationContext)
        }

        // This is set right after the coroutine is launched, so it reads Success before the OAID
        // and config work has finished.
        adInitState.value = AdInitState.Success
    }

    /**
     * This turns Umeng's callback into a suspend call that resumes once, either from the callback
     * or directly from the cached value.
     */
    private suspend fun getOaidFromUM(context: Context): String? =
        suspendCoroutine { continuation ->
            AdLog.d("CJAdSdk.Init", "start to load oaid from UM.")
            val startTime = System.currentTimeMillis()
            // Any non-empty result is written to AdLocalCache.oaid, so later calls, including
            // getOaidFromSdk, return the cached value right away.
            if (AdLocalCache.oaid.isEmpty()) {
                UMConfigure.getOaid(context) { oaid ->
                    if (!oaid.isNullOrEmpty()){
                        AdLocalCache.oaid = oaid
                        AdLog.d(
                            "CJAdSdk.Init",
                            "load oaid success from UM, value : $oaid, cost ${System.currentTimeMillis() - startTime}"
                        )
                    }
                    // It resumes with the raw value even when it is null or empty, which lets init
                    // fall back to the SDK path.
                    continuation.resume(oaid)
                }
            }else{
                AdLog.d(
                    "CJAdSdk.Init",
                    "local oaid exist , value : ${AdLocalCache.oaid}, cost ${System.currentTimeMillis() - startTime}"
                )
                continuation.resume(AdLocalCache.oaid)
            }
        }

    /**
     * This follows the same pattern as getOaidFromUM but asks OaidHelper.getDeviceIds, and it also
     * caches any non-empty result.
     */
    private suspend fun getOaidFromSdk(app: Application, accessPem: String): String? =
        suspendCoroutine { continuation ->
            AdLog.d("CJAdSdk.Init", "start to load oaid from SDK.")
            val startTime = System.currentTimeMillis()

            if (AdLocalCache.oaid.isEmpty()) {
                OaidHelper(app, object : OaidHelper.AppOaidCallBack {
                    override fun getOaidCallBack(oaid: String?) {
                        if (!oaid.isNullOrEmpty()){
                            AdLocalCache.oaid = oaid
                            AdLog.d(
                                "CJAdSdk.Init",
                                "load oaid success from SDK, value : $oaid, cost ${System.currentTimeMillis() - startTime}"
                            )
                        }
                        continuation.resume(oaid)
                    }
                }).getDeviceIds(app.applicationContext)
            } else {
                AdLog.d(
                    "CJAdSdk.Init",
                    "local oaid exist , value : ${AdLocalCache.oaid}, cost ${System.currentTimeMillis() - startTime}"
                )
                continuation.resume(AdLocalCache.oaid)
            }
    }


    private fun isHuaweiChannel(): Boolean {
        return _adConfig!!.channelInfoProvider.channel == "004"
    }

    /**
     * It returns the configured channel, or the literal "001" when no config has been stored or
     * the provider's channel is null.
     */
    fun getChannel(): String {
        return _adConfig?.channelInfoProvider?.channel ?: "001"
    }

    /**
     * 市场跳转链接是否强制使用channel
     */
    fun forceUseChannelForMarketLink(): Boolean {
        return _adConfig?.marketLinkForceUseChannel ?: false
    }


    fun isSdkInit(): Boolean {
        return _adConfig != null
    }

    private fun preInitBDConvert(application: Application) {
        AdLog.d(
            "CJAdSdk.Init",
            "预初始化 BDConvert 开始"
        )
        // Automatic launch sending is turned off, so the launch event goes out only through
        // sendBDConvertLaunchEvent after the OAID step. enableLog reads debug at this moment, so
        // debug must be set before init.
        val config = BDConvertConfig().apply {
            //是否自动发送launch激活事件
            autoSendLaunchEvent = false
            //开关log输出，方便调试
            enableLog = debug
            // The callback reads only the cache, so until the OAID is resolved it returns whatever
            // AdLocalCache holds at that time.
            setCustomOaidCallback {
                // 只读取本地缓存的 OAID
                val oaID = AdLocalCache.oaid
                AdLog.d("CJAdSdk.Init", "BDConvert 读取oaid $oaID")
                return@setCustomOaidCallback oaID
            }
            setCustomAndroidIDCallback {
                // 返回 Android ID
                val androidId = AdLocalCache.androidId
                AdLog.d("CJAdSdk.Init", "BDConvert 读取androidId $androidId")
                androidId
            }
        }

        BDConvert.init(application, config)
        AdLog.d(
            "CJAdSdk.Init",
            "预初始化 BDConvert 完成。"
        )
    }

    private fun sendBDConvertLaunchEvent(context: Context) {
        AdLog.d("CJAdSdk.Init", "开始发送BDConvertLaunch事件")
        // This is called at the end of the init coroutine, after the OAID lookup has had a chance
        // to fill the cache.
        BDConvert.sendLaunchEvent(context)
        AdLog.d("CJAdSdk.Init", "发送BDConvertLaunch事件完成。")
    }

    private fun preInitGroMore(context: Context, adConfig: AdConfig) {
    }

    private fun startInitGroMore() {
        adInitState.value = AdInitState.Success
    }

    internal fun sensorInfoAppendable(): Boolean {
        // It is true when AdConfigCache.isBlack is exactly "0" or the user has agreed to privacy.
        // Any other isBlack value without agreement gives false.
        return (AdConfigCache.isBlack == "0" || AdLocalCache.isPrivacyAgree)
    }

    val adConfig: AdConfig
        get() {
            // Before init it throws IllegalAccessException instead of returning null.
            return _adConfig ?: throw IllegalAccessException("you can not access adConfig before init")
        }

    var isVip = false

    /**
     * For example, isVip false and isBlack "0" gives true, while isVip true or isBlack "1" gives
     * false.
     */
    fun showAd(): Boolean {
        return !isVip && !isBlack()
    }

    fun isBlack(): Boolean {
        return AdConfigCache.isBlack == "1"
    }

    /**
     * 获取当前页面
     */
    fun getTopActivity(): Activity? {
        // It delegates to splashAdManager, the same instance registered for activity lifecycle
        // events in init.
        return splashAdManager.getTopActivity()
    }
}
