/*
 * Survives page recreation: adInitState is recomputed from the SDK state and the privacy flag, and
 * the ad count keeps its value.
 */
package com.ralterix.android.statistics.core.splash

import androidx.lifecycle.ViewModel
import com.ralterix.android.statistics.core.AdSdk
import com.ralterix.android.statistics.repository.localcache.AdLocalCache
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * combine emits once both flows have a value, then again on each change of either.
 */
class SplashAdViewModel : ViewModel() {

    /**
     * 未同意隐私协议时为 BlockedByPrivacyDialog，否则为 SDK 的初始化状态
     */
    val adInitState: Flow<AdSdk.AdInitState> =
        combine(AdSdk.adInitState, AdLocalCache.privacyAgreeFlow) { state, privacyAgree ->
            if (privacyAgree) state else AdSdk.AdInitState.BlockedByPrivacyDialog
        }

    /**
     * 当前已展示到第几个开屏广告，保存在 ViewModel 中以便页面重建后继续
     */
    var currentSplashAdCount = 0
}
