/*
 * Lets content draw under a transparent status bar, so pages must pad for the bar themselves.
 */
package com.ralterix.android.statistics.utils

import android.app.Activity
import android.graphics.Color
import androidx.core.view.WindowCompat

object StatusBarHelper {

    /**
     * 透明状态栏，内容延伸到状态栏下
     */
    fun translucent(activity: Activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        activity.window.statusBarColor = Color.TRANSPARENT
    }
}
