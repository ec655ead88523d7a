/*
 * Copies channel and realChannel from the initAd call when constructed, using an empty string for
 * a missing argument.
 */
package com.example.flutter_gromore_new.ad

import com.ralterix.android.statistics.core.config.ChannelInfoProvider
import io.flutter.plugin.common.MethodCall

/**
 * initAd 参数中的渠道信息
 */
class ChannelInfoProviderImpl(call: MethodCall) : ChannelInfoProvider {
    override val channel: String = call.argument<String>("channel") ?: ""
    override val realChannel: String = call.argument<String>("realChannel") ?: ""
}
