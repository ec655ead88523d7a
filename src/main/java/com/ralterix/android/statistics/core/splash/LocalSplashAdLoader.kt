/*
 * Loads a locally stored splash ad. It first checks the gate in AdLoopPlayCache and then asks the
 * repository for a random splash. On success it wraps the returned SplashBean in a LocalSplashAd.
 * A repository error becomes ErrorInternalApi carrying the repository's message.
 */
package com.ralterix.android.statistics.core.splash

import android.app.Activity
import com.ralterix.android.statistics.core.AdLoadState
import com.ralterix.android.statistics.core.AdLoader
import com.ralterix.android.statistics.core.ErrorCode
import com.ralterix.android.statistics.network.Result
import com.ralterix.android.statistics.repository.Repositories
import com.ralterix.android.statistics.repository.localcache.AdLoopPlayCache
import com.ralterix.android.statistics.utils.AdLog

class LocalSplashAdLoader : AdLoader {
    override suspend fun load(activity: Activity): AdLoadState {
        if (!AdLoopPlayCache.canLoadLocalSplash()) {
            AdLog.d("CJAdSdk.AdLoad.Feed", "local splash ad can not load this time. skip.")
            // When the gate is closed, it returns an Error with code 200 without calling the
            // repository.
            return AdLoadState.Error(
                200,
                "local splash ad can not load this time. skip."
            )
        }

        AdLog.d("CJAdSdk.AdLoad.Feed", "start to local random splash ad.")
        // Any Result other than Success or Error throws IllegalStateException, so the caller gets
        // an exception instead of an AdLoadState.
        return when (val result = Repositories.adRepository.loadRandomSplash()) {
            is Result.Success -> {
                AdLog.d("CJAdSdk.AdLoad.Feed", "local random splash ad load success.")
                AdLoadState.Success(LocalSplashAd(result.data))
            }

            is Result.Error -> {
                AdLog.d(
                    "CJAdSdk.AdLoad.Feed",
                    "local random random splash ad load failed, code ${result.error.errorCode}, message ${result.error.errorMessage}"
                )
                AdLoadState.Error(
                    ErrorCode.ErrorInternalApi,
                    result.error.errorMessage
                )
            }

            else -> throw IllegalStateException("should not reached.")
        }
    }
}
