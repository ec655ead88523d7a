/*
 * Accepts either a number or a string argument: 3000 and "3000" both give 3000L, while a missing,
 * fractional or non-numeric value gives 0.
 */
package com.example.flutter_gromore_new.ad

import com.ralterix.android.statistics.core.config.AdParamsProvider
import io.flutter.plugin.common.MethodCall

/**
 * initAd 参数中的广告参数：reSplashTimeLimit 为热启动开屏的间隔（毫秒）
 */
class AdParamsProviderImpl(call: MethodCall) : AdParamsProvider {
    override val reSplashTimeLimit: Long = call.argument<Any>("reSplashTimeLimit")?.toString()?.toLongOrNull() ?: 0L
}
