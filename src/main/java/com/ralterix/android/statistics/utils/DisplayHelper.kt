/*
 * View and display helpers; sizes come from the given context, but dpToPx uses the system-wide
 * density.
 */
package com.ralterix.android.statistics.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import kotlin.math.roundToInt

object DisplayHelper {

    fun removeFromParent(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
    }

    @SuppressLint("DiscouragedApi", "InternalInsetResource")
    fun getStatusBarHeight(activity: Activity): Int {
        // Looks the dimension up by name; if it is not found the id is 0 and the height is 0.
        val id = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) activity.resources.getDimensionPixelSize(id) else 0
    }

    /**
     * E.g. 10 dp at density 2.75 is 27.5, rounded to 28.
     */
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).roundToInt()

    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    fun getDensity(context: Context): Float = context.resources.displayMetrics.density
}
