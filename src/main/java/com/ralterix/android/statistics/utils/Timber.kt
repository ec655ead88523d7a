/*
 * Sends messages to AdLog.d with tag "CJAdSdk", under its debug gate.
 */
package com.ralterix.android.statistics.utils

/**
 * SDK 内部日志的简写
 */
object Timber {
    fun d(msg: String) {
        AdLog.d("CJAdSdk", msg)
    }
}
