/*
 * Gates debug lines on the debuggable flag from init or on AdSdk.debug; errors always print.
 */
package com.ralterix.android.statistics.utils

import android.content.pm.ApplicationInfo
import android.util.Log
import com.ralterix.android.statistics.core.AdSdk

/**
 * SDK 日志：debug 日志只在可调试的应用或 AdSdk.debug 时输出
 */
object AdLog {
    private var debuggable = false

    fun init() {
        // Needs AdSdk.appContext set; before init, only AdSdk.debug enables debug output.
        debuggable = AdSdk.appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    fun d(tag: String, msg: String) {
        if (debuggable || AdSdk.debug) {
            Log.d(tag, msg)
        }
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
