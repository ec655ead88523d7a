package com.ralterix.android.statistics.core.config

import com.ralterix.android.statistics.core.splash.SplashAdView

/**
 * 广告配置信息，由接入方传给 AdSdk.init
 */
class AdConfig(
    val appInfoProvider: AppInfoProvider,
    val adParamsProvider: AdParamsProvider,
    /** 用户信息，可为空 (unused by the SDK) */
    val userInfoProvider: Any?,
    val channelInfoProvider: ChannelInfoProvider,
    val splashAdView: SplashAdView,
    /** 自定义控制，可为空 (unused by the SDK) */
    val customController: Any?,
    /** OAID 证书 */
    val accessPem: String,
    /** 友盟 key */
    val umKey: String,
    val debug: Boolean,
    val testMode: Boolean,
    /** 市场跳转链接是否强制使用channel */
    val marketLinkForceUseChannel: Boolean,
    /** 初始化与 OAID 获取的时间戳，毫秒 */
    val adInitStartTime: Long,
    val adInitEndTime: Long,
    val oaidStartTime: Long,
    val oaidEndTime: Long,
)
