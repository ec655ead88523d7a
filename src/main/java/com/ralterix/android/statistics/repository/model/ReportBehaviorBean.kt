package com.ralterix.android.statistics.repository.model

/**
 * 上报结果; the field may be null.
 */
data class ReportBehaviorBean(
    val businessId: String? = null
)
