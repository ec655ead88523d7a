/*
 * Digit strings are returned unchanged. Otherwise a dot selects the millisecond pattern, text past
 * the pattern's length is dropped, and the time is read in the device's default time zone.
 */
package com.example.flutter_gromore_new.extension

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Flutter 传来的时间转毫秒时间戳：毫秒数字，或 "yyyy-MM-dd HH:mm:ss[.SSS]"；为空或无法解析时为 0
 */
fun String?.toTimestamp(): Long {
    if (this.isNullOrBlank()) return 0L
    toLongOrNull()?.let { return it }
    val pattern = if (contains('.')) "yyyy-MM-dd HH:mm:ss.SSS" else "yyyy-MM-dd HH:mm:ss"
    return runCatching {
        SimpleDateFormat(pattern, Locale.US).parse(take(pattern.length))?.time
    }.getOrNull() ?: 0L
}
