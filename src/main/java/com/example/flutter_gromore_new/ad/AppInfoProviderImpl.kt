/*
 * Copies version, appClient and projectId from the initAd call when constructed, using an empty
 * string for any argument Dart did not send.
 */
package com.example.flutter_gromore_new.ad

import com.ralterix.android.statistics.core.config.AppInfoProvider
import io.flutter.plugin.common.MethodCall

/**
 * initAd 参数中的 App 信息
 */
class AppInfoProviderImpl(call: MethodCall) : AppInfoProvider {
    override val version: String = call.argument<String>("version") ?: ""
    override val appClient: String = call.argument<String>("appClient") ?: ""
    override val projectId: String = call.argument<String>("projectId") ?: ""
}
