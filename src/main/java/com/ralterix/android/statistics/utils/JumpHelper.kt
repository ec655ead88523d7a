/*
 * Hands a landing URL to whichever app handles ACTION_VIEW for it.
 */
package com.ralterix.android.statistics.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

object JumpHelper {

    /**
     * 打开广告落地页：网页、应用市场或应用内链接都交给系统按 url 打开
     */
    fun jump(activity: Activity, jumpType: String, jumpUrl: String) {
        AdLog.d("CJAdSdk.Jump", "jump type $jumpType, url $jumpUrl")
        try {
            // jumpType is only logged; a URL no app can handle is logged as an error rather than
            // thrown.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(jumpUrl)))
        } catch (e: ActivityNotFoundException) {
            AdLog.e("CJAdSdk.Jump", "no activity for $jumpUrl")
        }
    }
}
