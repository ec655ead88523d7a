/*
 * Call outcome: Success carries data; Error, typed Result<Nothing>, fits any expected type.
 */
package com.ralterix.android.statistics.network

/**
 * 接口请求结果
 */
sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()

    data class Error(val error: BusinessException) : Result<Nothing>()
}
