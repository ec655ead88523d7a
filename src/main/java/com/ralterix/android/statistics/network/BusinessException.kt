package com.ralterix.android.statistics.network

/**
 * 业务异常类
 */
data class BusinessException(
    val errorCode: Int = 0,
    val errorMessage : String? = null
) : Exception(errorMessage)
