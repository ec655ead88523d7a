/*
 * Wraps MMKV as Cache<String>, either a named instance per id or the default one. A null write
 * removes the key, and a read of an absent key gives null.
 */
package com.ralterix.android.statistics.cache

import com.tencent.mmkv.MMKV

/**
 * Caches over MMKV; MMKV.initialize must have run first (AdSdk.init does it).
 */
object CacheFactory {

    fun createCache(name: String): Cache<String> = MMKVCache(MMKV.mmkvWithID(name))

    fun getLocalCache(): Cache<String> = MMKVCache(MMKV.defaultMMKV())

    private class MMKVCache(private val mmkv: MMKV) : Cache<String> {
        override fun get(key: String): String? = mmkv.decodeString(key)

        override fun put(key: String, value: String?) {
            if (value == null) {
                mmkv.removeValueForKey(key)
            } else {
                mmkv.encode(key, value)
            }
        }
    }
}
