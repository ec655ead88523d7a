/*
 * Reads the first supported ABI, or empty text, and the runtime's available processor count.
 */
package com.ralterix.android.sysinfo

import android.os.Build

/// CPU 信息
object CpuDataProvider {

    /// 首选 ABI
    val abi: String
        get() = Build.SUPPORTED_ABIS.firstOrNull() ?: ""

    fun getNumberOfCores(): Int = Runtime.getRuntime().availableProcessors()
}
