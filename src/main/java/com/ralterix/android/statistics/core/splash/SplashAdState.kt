/*
 * Splash ad stages; only LoadSuccess carries data, the loaded Ad.
 */
package com.ralterix.android.statistics.core.splash

import com.ralterix.android.statistics.core.Ad

sealed class SplashAdState {
    class LoadSuccess(val ad: Ad) : SplashAdState()

    data object Shown : SplashAdState()

    data object Closed : SplashAdState()
}
