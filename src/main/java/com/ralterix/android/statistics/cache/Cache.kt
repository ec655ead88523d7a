/*
 * A string-keyed store of nullable values; the MMKV implementation treats a put of null as
 * removal.
 */
package com.ralterix.android.statistics.cache

/**
 * 键值缓存，null 表示没有该键
 */
interface Cache<T> {
    fun get(key: String): T?

    fun put(key: String, value: T?)
}
