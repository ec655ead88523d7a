/*
 * Builds the splash screen in code: a root FrameLayout holding a full-size ad container and, at
 * the bottom centre, a label above a disabled SeekBar. The bar fills from 0 to 100 over three
 * seconds. createContentView must run first; it keeps the container and bar that the later calls
 * use, and findSplashContainer throws until it has run. Bad colours or unknown drawable names are
 * skipped, so the platform defaults stay.
 */
package com.example.flutter_gromore_new.ad

import android.animation.ValueAnimator
import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ralterix.android.statistics.core.splash.SplashAdView

/**
 * 开屏页：背景、底部带文字的进度条（颜色、文字、底部边距、滑块图标由 initAd 传入），以及放广告的容器。
 * 背景和滑块图标是 App 的 drawable 资源名，颜色为 "#RRGGBB"，底部边距为 dp。
 */
class SplashAdViewImpl(
    private val splashBackground: String?,
    private val progressColor: String?,
    private val progressText: String?,
    private val progressTextColor: String?,
    private val progressBackgroundColor: String?,
    private val progressMarginBottom: String?,
    private val thumbIcon: String?
) : SplashAdView {

    private var container: FrameLayout? = null
    private var progressBar: SeekBar? = null
    private var animator: ValueAnimator? = null

    override fun createContentView(activity: Activity): View {
        val density = activity.resources.displayMetrics.density
        val root = FrameLayout(activity)
        // The ad container is added before the progress column, so the column draws on top of the
        // ad.
        drawable(activity, splashBackground)?.let { root.background = it }

        val adContainer = FrameLayout(activity)
        root.addView(adContainer, FrameLayout.LayoutParams(MATCH, MATCH))

        val progressLayout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        val textView = TextView(activity).apply {
            text = progressText.orEmpty()
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            color(progressTextColor)?.let { setTextColor(it) }
        }
        progressLayout.addView(textView)
        val seekBar = SeekBar(activity).apply {
            max = 100
            // Disabled so the user cannot drag the bar; it moves only with the animation.
            isEnabled = false
            color(progressColor)?.let { progressTintList = ColorStateList.valueOf(it) }
            color(progressBackgroundColor)?.let { progressBackgroundTintList = ColorStateList.valueOf(it) }
            drawable(activity, thumbIcon)?.let { thumb = it }
        }
        // The bar is 240 dp wide, which is 660 px at density 2.75.
        progressLayout.addView(seekBar, LinearLayout.LayoutParams((240 * density).toInt(), WRAP))
        root.addView(progressLayout, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
            // A missing or non-numeric margin falls back to 60 dp.
            bottomMargin = ((progressMarginBottom?.toFloatOrNull() ?: 60f) * density).toInt()
        })

        // Cancels any animation left from an earlier view before the fields are pointed at the new
        // one.
        animator?.cancel()
        container = adContainer
        progressBar = seekBar
        return root
    }

    override fun startProgressAnimation() {
        animator?.cancel()
        // Each call restarts from zero; the update listener writes into whichever bar the last
        // createContentView kept.
        animator = ValueAnimator.ofInt(0, 100).apply {
            duration = 3000
            addUpdateListener { progressBar?.progress = it.animatedValue as Int }
            start()
        }
    }

    override fun cancelProgressAnimation() {
        animator?.cancel()
        animator = null
    }

    override fun findSplashContainer(): ViewGroup = container!!

    override fun removeAllViewsInContainer() {
        container?.removeAllViews()
    }

    /**
     * Returns null for a null or unparseable value, because parseColor throws on bad input;
     * "#FF8800" parses.
     */
    private fun color(value: String?): Int? =
        value?.let { runCatching { Color.parseColor(it) }.getOrNull() }

    private fun drawable(activity: Activity, name: String?): Drawable? {
        if (name.isNullOrEmpty()) return null
        // getIdentifier returns 0 for an unknown name, and that case is mapped to null.
        val id = activity.resources.getIdentifier(name, "drawable", activity.packageName)
        return if (id != 0) ContextCompat.getDrawable(activity, id) else null
    }

    private companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    }
}
