/*
 * Implements the ad image contract with Glide: loadAdBitmap turns Glide's callback-based bitmap
 * load into a suspend call, and displayImage hands a decoded bitmap back to Glide to draw into an
 * ImageView.
 */
package com.ralterix.android.statistics.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class GlideImageLoader : AdImageLoader {
    override suspend fun loadAdBitmap(context: Context, url: String?): Bitmap? {
        if (url.isNullOrEmpty()) {
            return null
        }
        // The coroutine resumes with the bitmap on success and with null on failure or clearing,
        // so callers get null for every outcome except success.
        return suspendCoroutine { cont ->
            Glide.with(context)
                .asBitmap()
                .load(url)
                .into(object : CustomTarget<Bitmap>() {
                    // 协程只能恢复一次，后续的清理回调不再恢复
                    private var resumed = false

                    private fun resumeOnce(bitmap: Bitmap?) {
                        if (!resumed) {
                            resumed = true
                            cont.resume(bitmap)
                        }
                    }

                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        resumeOnce(resource)
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        resumeOnce(null)
                    }

                    // Glide can clear the target after delivering the resource; without the guard,
                    // that second resume would throw IllegalStateException.
                    override fun onLoadCleared(placeholder: Drawable?) {
                        resumeOnce(null)
                    }
                })
        }
    }

    override fun displayImage(bitmap: Bitmap?, imageView:ImageView, isGif: Boolean) {
        // A null bitmap leaves the ImageView untouched, so it keeps whatever it showed before.
        if (bitmap == null) {
            return
        }
        val manager = Glide.with(imageView)
        if (isGif) {
            // A decoded bitmap holds one frame and cannot be decoded as a GIF again: shown as is.
            manager.asBitmap().load(bitmap).dontTransform().fitCenter().into(imageView)
        } else {
            manager.load(bitmap).dontTransform().fitCenter().into(imageView)
        }
    }
}
