/*
 * Each getter queries ActivityManager anew and returns one field of the result.
 */
package com.ralterix.android.sysinfo

import android.app.ActivityManager
import android.content.Context

/// 内存信息，单位字节
object RamDataProvider {

    /**
     * Fills a fresh MemoryInfo per call, so separate getters may reflect different moments.
     */
    private fun memoryInfo(context: Context): ActivityManager.MemoryInfo {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return ActivityManager.MemoryInfo().also { manager.getMemoryInfo(it) }
    }

    fun getTotalMemory(context: Context): Long = memoryInfo(context).totalMem

    fun getAvailableMemory(context: Context): Long = memoryInfo(context).availMem

    /// 低内存阈值
    fun getThreshold(context: Context): Long = memoryInfo(context).threshold
}
