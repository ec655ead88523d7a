package com.ralterix.android.sysinfo

/// 存储状态
data class StorageState(
    /// 总存储空间
    val total: Long,
    /// 可用存储空间
    val available: Long
)
