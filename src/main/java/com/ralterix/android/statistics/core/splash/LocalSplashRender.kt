/*
 * Renders a local splash ad into the given container. It inflates a layout and fills up to three
 * images, and adds a skip button, click handlers and an optional accelerometer shake trigger. Then
 * it reports the show, attaches the view and starts a five-second countdown. Every exit path goes
 * through one closing lambda that cancels the timer, unregisters the sensor listener, reports the
 * close and may open the ad's jump target. setupView must run before render starts the timer,
 * because setupView is what creates it.
 */
package com.ralterix.android.statistics.core.splash

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.ralterix.android.statistics.R
import com.ralterix.android.statistics.core.AdRenderCallback
import com.ralterix.android.statistics.core.AdRenderer
import com.ralterix.android.statistics.utils.AdLog
import com.ralterix.android.statistics.utils.JumpHelper

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt

class LocalSplashRender(private val activity: Activity, private val adContainer: ViewGroup) :
    AdRenderer<LocalSplashAd, AdRenderCallback> {

    /**
     * Resolved only on first use, which happens only when the shake trigger is registered, because
     * closeSplash touches it only when a listener exists.
     */
    private val sensorManager by lazy {
        activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }

    /**
     * Created in setupView, started in render, then cancelled and set back to null by closeSplash.
     */
    private var countDownTimer: AdCountDownTimer? = null

    override fun render(ad: LocalSplashAd, renderCallback: AdRenderCallback) {
        // Inflated with attachToRoot false so the container's layout params apply, while the view
        // itself is added explicitly after setup.
        val splashView = LayoutInflater.from(activity).inflate(R.layout.layout_local_splash, adContainer, false)
        setupView(splashView, ad, renderCallback)
        // onAdShow is reported before the view is attached and before the countdown starts.
        renderCallback.onAdShow(ad, 0, 0)
        adContainer.addView(splashView)
        countDownTimer?.start()
    }

    /**
     * Uses a one-second tick interval, so a count of 5 gives a 5000 ms total and about one onTick
     * per second before onFinish.
     */
    class AdCountDownTimer(
        countInSeconds: Int,
        private val tick: (Long) -> Unit,
        private val onCompleted: () -> Unit
    ) : CountDownTimer(1000L * countInSeconds, 1000L) {
        override fun onTick(millisUntilFinished: Long) {
            tick(millisUntilFinished)
        }

        override fun onFinish() {
            onCompleted()
        }
    }

    private fun setupView(root: View, ad: LocalSplashAd, renderCallback: AdRenderCallback) {
        val adBean = ad.adBean
        val imageView1 = root.findViewById<ImageView>(R.id.iv1)
        val imageView2 = root.findViewById<ImageView>(R.id.iv2)
        val imageView3 = root.findViewById<ImageView>(R.id.iv3)
        val skipView = root.findViewById<View>(R.id.tv_skip)

        // Declared as a captured var so closeSplash sees the listener assigned later in this
        // method and can unregister and clear it.
        var sensorEventListener: SensorEventListener? = null

        // Closes the splash; when jump is true, opens the ad's target afterwards
        val closeSplash: (Boolean) -> Unit = { jump ->
            countDownTimer?.cancel()
            countDownTimer = null
            sensorEventListener?.also { sensorManager.unregisterListener(it) }
            sensorEventListener = null
            renderCallback.onAdClosed(ad)
            if (jump) {
                // Jumps only when the URL is non-null and non-empty; a null jump_type is passed on
                // as an empty string.
                val shouldJump = !adBean.jump_url.isNullOrEmpty()
                if (shouldJump) {
                    JumpHelper.jump(activity, adBean.jump_type ?: "", adBean.jump_url ?: "")
                }
            }
        }

        // The tick only logs whole seconds, for example 4300 ms left logs 4 s; reaching zero
        // closes the splash without a jump.
        countDownTimer = AdCountDownTimer(
            5,
            { left ->
                AdLog.d("CJAdSdk.AdLoad.Splash", "Splash tick left ${left / 1000} s.")
            },
            {
                closeSplash(false)
            }
        )

        // The listener stays registered until closeSplash, and firing it closes the splash with a
        // jump.
        if (adBean.isShakeEnabled()) {
            sensorEventListener = AdSensorTrigger(adBean.trigger, adBean.angle) {
                closeSplash(true)
            }
            sensorManager.registerListener(
                sensorEventListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL
            )
        }

        // The first image is display-only; a null URL leaves its view untouched.
        adBean.img1_url?.also {
            displayImage(it, imageView1)
        }

        // The second and third images report a click and then close with a jump; a null URL leaves
        // the view with no click handler.
        adBean.img2_url?.also {
            displayImage(it, imageView2)
            imageView2.setOnClickListener {
                renderCallback.onAdClicked(ad)
                closeSplash(true)
            }
        }

        adBean.img3_url?.also {
            displayImage(it, imageView3)
            imageView3.setOnClickListener {
                renderCallback.onAdClicked(ad)
                closeSplash(true)
            }
        }

        // Skipping closes the splash without reporting a click and without jumping.
        skipView.visibility = View.VISIBLE
        skipView.setOnClickListener {
            closeSplash(false)
        }
    }

    private fun displayImage(url: String, imageView: ImageView) {
        // Any URL containing ".gif" anywhere, including in a query string, is loaded with GIF
        // decoding.
        if (url.isEmpty()) return
        if (url.contains(".gif")) {
            Glide.with(imageView).asGif().load(url).into(imageView)
        } else {
            Glide.with(imageView).load(url).into(imageView)
        }
    }

    // Fires once when both the acceleration and the tilt angle exceed their thresholds
    class AdSensorTrigger(
        private val accelerationThreshold: Int,
        private val angleThreshold: Int,
        private val onSensorEventTrigger: () -> Unit
    ) : SensorEventListener {

        /**
         * Needed because the listener keeps receiving events until it is unregistered, so the
         * callback would otherwise repeat.
         */
        private var eventFired = false

        override fun onSensorChanged(event: SensorEvent) {
            val x = event.values[0]
            val y = event.values[1]
            val z = event.values[2]

            // The magnitude includes gravity; a device lying still with y at 9.8 and x and z at 0
            // gives 9.8.
            val acceleration = sqrt((x * x + y * y + z * z).toDouble())
            // Gives the angle of the x-y vector in degrees, from -180 to 180; x 0 and y 9.8 gives
            // 90.
            val rotationAngle = getRotationAngle(x, y)

            // Both tests are strict, and abs lets a tilt in either direction pass the angle
            // threshold.
            if (acceleration > accelerationThreshold && abs(rotationAngle) > angleThreshold && !eventFired) {
                onSensorEventTrigger()
                eventFired = true
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        }

        private fun getRotationAngle(x: Float, y: Float): Float {
            return Math.toDegrees(atan2(y.toDouble(), x.toDouble())).toFloat()
        }
    }
}
