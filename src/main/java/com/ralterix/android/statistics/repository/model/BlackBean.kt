package com.ralterix.android.statistics.repository.model

/**
 * Uses the same "0"/"1" encoding as AdConfigBean.isBlack. It may be null.
 */
data class BlackBean(
    /**
     * 是否是黑名单 0（默认）正常 1（黑名单）
     */
    val isBlack: String?,
)
