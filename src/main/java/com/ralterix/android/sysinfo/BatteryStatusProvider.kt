/*
 * Builds a one-off BatteryStatus from the sticky battery broadcast and BatteryManager's charge
 * counter; missing values fall back to 0, empty text or unknown health.
 */
package com.ralterix.android.sysinfo

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

/// 电池状态
data class BatteryStatus(
    /// 电池技术
    val tech: String,
    /// 估算容量 mAh，未知为 0
    val capacity: Int,
    /// 电压 mV
    val voltage: Int,
    /// 电量百分比
    val levelPercentage: Int,
    val isCharging: Boolean,
    /// BatteryManager.BATTERY_PLUGGED_*，未充电为 0
    val chargingType: Int,
    /// BatteryManager.BATTERY_HEALTH_*
    val health: Int
)

/// 电池状态读取器
object BatteryStatusProvider {

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED broadcast; with none, every field is unknown.
     */
    fun getBatteryStatus(context: Context): BatteryStatus {
        // A null receiver registers nothing and only returns the last sticky intent, which may be
        // null.
        val intent: Intent? = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        // E.g. level 45 of scale 50 gives 90; a missing level or a zero scale gives 0.
        val percentage = if (level >= 0 && scale > 0) level * 100 / scale else 0
        // The status read here counts as charging when it is either CHARGING or FULL.
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // A missing service gives null, so the counter and the capacity fall back to 0.
        val manager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager?
        // charge counter (µAh) at the current level gives the full capacity
        val chargeCounter = manager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER) ?: 0
        // Divides first to stay within Int: e.g. 3,000,000 µAh at 75% gives 40,000, times 100 is
        // 4,000,000 µAh, over 1000 is 4000 mAh; a non-positive counter or 0% gives 0.
        val capacity = if (chargeCounter > 0 && percentage > 0) chargeCounter / percentage * 100 / 1000 else 0
        return BatteryStatus(
            tech = intent?.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY) ?: "",
            capacity = capacity,
            voltage = intent?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) ?: 0,
            levelPercentage = percentage,
            isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL,
            chargingType = intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0,
            health = intent?.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN)
                ?: BatteryManager.BATTERY_HEALTH_UNKNOWN,
        )
    }
}
