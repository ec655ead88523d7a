/*
 * Wraps a SplashBean as an Ad with no view, an empty request id and a no-op destroy.
 */
package com.ralterix.android.statistics.core.splash

import android.view.View
import com.ralterix.android.statistics.core.Ad
import com.ralterix.android.statistics.repository.model.SplashBean

class LocalSplashAd(
    val adBean: SplashBean
) : Ad {
    override val adView: View? = null
    override val requestId: String = ""

    override fun destroy() {
    }
}
