/*
 * Contract for fetching an ad image as a bitmap by suspending, then showing it in an ImageView.
 */
package com.ralterix.android.statistics.core

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView

interface AdImageLoader {
    suspend fun loadAdBitmap(context: Context, url: String?): Bitmap?
    fun displayImage(bitmap: Bitmap?, imageView: ImageView, isGif: Boolean)
}
