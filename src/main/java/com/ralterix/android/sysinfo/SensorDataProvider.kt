/*
 * Reads one linear-acceleration sample as a suspend call. It registers a listener at the fastest
 * rate, keeps non-zero readings until sampleSize of them are held, and on the next event
 * unregisters and resumes with the last kept reading. With no such sensor, or if registering
 * fails, it resumes at once with zeros, and cancelling the caller unregisters the listener.
 * sampleSize must be at least 1, since the result is taken with last() on the kept list.
 */
package com.ralterix.android.sysinfo

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.coroutines.resume
import kotlin.math.sqrt
import kotlinx.coroutines.suspendCancellableCoroutine

/// 传感器数据读取器
object SensorDataProvider {

    private fun getSensorManager(context: Context): SensorManager {
        return context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }

    /// 直线加速度传感器数据读取
    suspend fun getLinearAccelerationValues(context: Context, sampleSize: Int = 3): Triple<Float, Float, Float> {
        return suspendCancellableCoroutine {
            val values = ArrayList<Triple<Float, Float, Float>>()
            val sensorManager = getSensorManager(context)
            val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
            val listener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent) {
                    val x = event.values[0]
                    val y = event.values[1]
                    val z = event.values[2]
                    // Magnitude serves only to spot all-zero readings, which are skipped so they
                    // never count towards sampleSize.
                    val magnitude = sqrt((x * x + y * y + z * z).toDouble())
                    // With sampleSize 3, three non-zero events fill the list; the fourth event's
                    // values are discarded, and that event only unregisters and resumes with the
                    // third reading.
                    if (values.size < sampleSize) {
                        if (magnitude != 0.0) {
                            values.add(Triple(x, y, z))
                        }
                    } else {
                        sensorManager.unregisterListener(this, sensor)
                        it.resume(values.last())
                    }
                }

                override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {

                }
            }
            // Without the sensor, or when registering fails, no reading will come: zeros are
            // returned at once. A cancelled caller stops listening.
            if (sensor == null || !sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_FASTEST)) {
                it.resume(Triple(0f, 0f, 0f))
            } else {
                it.invokeOnCancellation { sensorManager.unregisterListener(listener, sensor) }
            }
        }
    }
}
