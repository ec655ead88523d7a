/*
 * Suspending contract that loads one ad for an activity and returns its outcome.
 */
package com.ralterix.android.statistics.core

import android.app.Activity

interface AdLoader {
    suspend fun load(activity: Activity): AdLoadState
}
