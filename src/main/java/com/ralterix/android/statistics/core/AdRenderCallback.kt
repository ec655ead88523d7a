/*
 * Receives ad show, show-failure, close and click events; every event except close has a default
 * that only logs through Timber, so implementers must supply onAdClosed themselves.
 */
package com.ralterix.android.statistics.core

import com.ralterix.android.statistics.utils.Timber

/**
 * 错误码参照 {@link ErrorCode}
 */
interface AdRenderCallback {
    fun onAdShow(ad: Ad, width:Int, height: Int) {
        Timber.d("AdCallback onAdShow width $width , height $height")
    }

    fun onAdShowFail(code: Int, message: String?) {
        Timber.d("AdCallback onAdShowFail code $code, message $message")
    }

    fun onAdClosed(ad: Ad)

    fun onAdClicked(ad: Ad){
        Timber.d("AdCallback onAdClicked ")
    }

}
