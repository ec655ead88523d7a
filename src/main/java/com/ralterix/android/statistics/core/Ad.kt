/*
 * Ad contract: a request id, an optional view, and a destroy hook.
 */
package com.ralterix.android.statistics.core

import android.view.View

interface Ad {
    val requestId: String
    val adView:View?
    fun destroy()
}
