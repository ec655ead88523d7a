/*
 * Keeps ad and device state in a lazily created local cache through property delegates, so each
 * property read or write goes to that cache. Changes to the privacy flag are also pushed into a
 * StateFlow. init sets the registration time once and recomputes the boot time. androidId is read
 * from system settings only while the stored value is empty.
 */
package com.ralterix.android.statistics.repository.localcache

import android.os.SystemClock
import android.provider.Settings
import com.ralterix.android.statistics.cache.Cache
import com.ralterix.android.statistics.cache.CacheFactory
import com.ralterix.android.statistics.cache.boolCache
import com.ralterix.android.statistics.cache.intCache
import com.ralterix.android.statistics.cache.longCache
import com.ralterix.android.statistics.cache.nullableStringCache
import com.ralterix.android.statistics.cache.observableBoolCache
import com.ralterix.android.statistics.cache.stringCache
import com.ralterix.android.statistics.core.AdSdk
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.abs

object AdLocalCache {
    private val cache: Cache<String> by lazy { CacheFactory.getLocalCache() }

    // 用户注册时间，毫秒时间戳
    var registerTime: Long by longCache { cache }

    // oaid
    var oaid: String by stringCache { cache }

    var totalCpm: Int by intCache { cache }

    // 动作上报--激活
    var activeReported: Boolean by boolCache { cache }

    // 动作上报--重新激活
    var reActiveReported: Boolean by boolCache { cache }

    // 重新激活上报时间
    var reActiveReportTime: Long by longCache { cache }

    // 动作上报--cpm是否已上报
    var accessCpmReported: Boolean by boolCache { cache }

    // 值变化时同步到 privacyAgreeFlow
    var isPrivacyAgree: Boolean by observableBoolCache(false, { updatePrivacyValue(it) }) { cache }

    var androidId: String by stringCache { cache }
        internal set

    internal var sysInfoReported: Boolean by boolCache { cache }

    /**
     * Starts from the stored flag, and each later write to isPrivacyAgree is copied in through
     * updatePrivacyValue.
     */
    private val _privacyAgreeFlow = MutableStateFlow(isPrivacyAgree)
    val privacyAgreeFlow: StateFlow<Boolean> = _privacyAgreeFlow.asStateFlow()

    var currentTotalAdCount: Int by intCache { cache }
    var currentAdValueCount: Int by intCache { cache }

    // 最近一次开屏广告展示的时间
    var splashAdShowTime: Long by longCache { cache }

    // 设备信息
    internal var lastDeviceBody: String? by nullableStringCache { cache }

    var deviceStartTime: Long by longCache { cache }

    // VIP提醒弹窗是否展示过
    var vipDialogShowed: Boolean by boolCache { cache }

    private fun updatePrivacyValue(newValue: Boolean) {
        _privacyAgreeFlow.value = newValue
    }

    internal fun hasPostDeviceInfo(): Boolean {
        // A null or empty stored body both count as not yet posted.
        return !lastDeviceBody.isNullOrEmpty()
    }

    fun canShowSplashAd(): Boolean {
        // If the last splash was shown at 1,000,000 ms and the limit is 30,000, this is true from
        // 1,030,000 onward.
        return System.currentTimeMillis() - splashAdShowTime >= AdSdk.adConfig.adParamsProvider.reSplashTimeLimit
    }

    private fun ensureRegisterTime() {
        // Only a non-positive value is replaced, so the first stored time is kept across launches.
        if (registerTime <= 0) {
            registerTime = System.currentTimeMillis()
        }
    }

    private fun ensureDeviceStartTime() {
        // Boot time is wall-clock time minus the time elapsed since boot, in milliseconds, e.g.
        // 10,000,000 − 3,000,000 = 7,000,000.
        val tempDeviceStartTime =
            System.currentTimeMillis() - SystemClock.elapsedRealtimeNanos() / 1_000_000
        // Differences of up to 5000 ms are ignored, so the stored value stays stable between
        // launches.
        if (abs(tempDeviceStartTime - deviceStartTime) > 5000) {
            // 还需要加一个5s的阈值，即两次计算的启动时间相差超过5秒认为用户更改了系统时间
            deviceStartTime = tempDeviceStartTime
        }
    }

    fun safelyGetAndroidId(): String {
        // Only an empty value triggers the settings lookup; otherwise the cached id is returned.
        if (androidId.isEmpty()) {
            androidId = Settings.Secure.getString(
                AdSdk.appContext.contentResolver,
                Settings.Secure.ANDROID_ID
            )
        }
        return androidId
    }

    fun init() {
        ensureRegisterTime()
        ensureDeviceStartTime()
    }
}
