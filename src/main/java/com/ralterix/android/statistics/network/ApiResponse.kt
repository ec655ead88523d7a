package com.ralterix.android.statistics.network

/**
 * 网络请求响应结果封装类
 */
data class ApiResponse<T>(
    val code: Int,
    val msg: String,
    val data: T
) {
    /**
     * code == 200 || code == 0 请求正常
     */
    fun isSuccessful() = code == 200 || code == 0
}
