/*
 * Runs repository calls from coroutines and logs only whether each succeeded; the black-list call
 * also copies its flag into AdConfigCache.
 */
package com.ralterix.android.statistics.repository

import com.ralterix.android.statistics.network.Result
import com.ralterix.android.statistics.repository.localcache.AdConfigCache
import com.ralterix.android.statistics.utils.AdLog

/**
 * 上报
 */
object ReportHelper {

    /**
     * These names are sent to the server as text, so renaming a constant changes the reported
     * value.
     */
    enum class AdEventType { Request, Load, LoadFail, Show, Click, Close, Reward }

    enum class AdPositionType { Splash, Feed, Insert, RewardVideo }

    /**
     * 启动上报
     */
    suspend fun reportAppLaunch(oaid: String) {
        val result = Repositories.adRepository.launchApp(oaid)
        AdLog.d("CJAdSdk.Report", "report app launch result: ${result is Result.Success}")
    }

    /**
     * 更新黑名单状态
     */
    suspend fun updateBlackId() {
        val result = Repositories.adRepository.updateBlackId()
        if (result is Result.Success) {
            // A missing flag is stored as "0"; a failed call keeps the old value.
            AdConfigCache.isBlack = result.data.isBlack ?: "0"
        }
        AdLog.d("CJAdSdk.Report", "update black id result: ${result is Result.Success}")
    }
}
