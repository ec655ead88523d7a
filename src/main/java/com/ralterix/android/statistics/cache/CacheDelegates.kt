/*
 * Each factory builds a CacheProperty from a parser for the stored string and a formatter back to
 * it. A read parses; a write formats, stores, then calls the optional listener. Booleans are
 * stored as "true" or "false" and numbers as decimal text. A missing or unparseable entry reads as
 * the factory's default.
 */
package com.ralterix.android.statistics.cache

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Property delegates over a Cache<String>, keyed by the property's name. The cache is asked for
 * on each access, so it may be created lazily.
 */
private class CacheProperty<T>(
    private val read: (String?) -> T,
    private val write: (T) -> String?,
    private val onChanged: ((T) -> Unit)? = null,
    private val cacheProvider: () -> Cache<String>,
) : ReadWriteProperty<Any?, T> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = read(cacheProvider().get(property.name))

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        cacheProvider().put(property.name, write(value))
        // Runs after the store, with the value as it was assigned rather than as it would be read
        // back.
        onChanged?.invoke(value)
    }
}

fun stringCache(cacheProvider: () -> Cache<String>): ReadWriteProperty<Any?, String> =
    CacheProperty({ it ?: "" }, { it }, null, cacheProvider)

fun nullableStringCache(cacheProvider: () -> Cache<String>): ReadWriteProperty<Any?, String?> =
    CacheProperty({ it }, { it }, null, cacheProvider)

fun boolCache(cacheProvider: () -> Cache<String>): ReadWriteProperty<Any?, Boolean> =
    boolCacheWithDefault(false, cacheProvider)

fun boolCacheWithDefault(default: Boolean, cacheProvider: () -> Cache<String>): ReadWriteProperty<Any?, Boolean> =
    CacheProperty({ it?.toBooleanStrictOrNull() ?: default }, { it.toString() }, null, cacheProvider)

fun intCache(cacheProvider: () -> Cache<String>): ReadWriteProperty<Any?, Int> =
    CacheProperty({ it?.toIntOrNull() ?: 0 }, { it.toString() }, null, cacheProvider)

fun longCache(cacheProvider: () -> Cache<String>): ReadWriteProperty<Any?, Long> =
    CacheProperty({ it?.toLongOrNull() ?: 0L }, { it.toString() }, null, cacheProvider)

fun observableStringCache(
    default: String,
    onChanged: (String) -> Unit,
    cacheProvider: () -> Cache<String>
): ReadWriteProperty<Any?, String> = CacheProperty({ it ?: default }, { it }, onChanged, cacheProvider)

fun observableBoolCache(
    default: Boolean,
    onChanged: (Boolean) -> Unit,
    cacheProvider: () -> Cache<String>
): ReadWriteProperty<Any?, Boolean> =
    CacheProperty({ it?.toBooleanStrictOrNull() ?: default }, { it.toString() }, onChanged, cacheProvider)
