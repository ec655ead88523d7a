/*
 * Rounds to four decimals, e.g. 1.23456 gives 1.2346; booleans become "1" or "0".
 */
package com.ralterix.android.statistics.utils

import kotlin.math.roundToInt

/**
 * 保留四位小数
 */
fun Float.round4(): Float = (this * 10000).roundToInt() / 10000f

fun Boolean.toNumberString(): String = if (this) "1" else "0"
