/*
 * Keeps ad configuration values in a cache named adConfig and mirrors two of them, the blacklist
 * marker and the business id, into StateFlows that observers can collect. Each property reads and
 * writes through a cache delegate. The change callbacks given to isBlack and businessId push each
 * new value into the matching flow. Both flows start from the values read out of the cache when
 * the object is first used.
 */
package com.ralterix.android.statistics.repository.localcache

import android.util.Log
import com.ralterix.android.statistics.cache.Cache
import com.ralterix.android.statistics.cache.CacheFactory
import com.ralterix.android.statistics.cache.boolCache
import com.ralterix.android.statistics.cache.boolCacheWithDefault
import com.ralterix.android.statistics.cache.observableStringCache
import com.ralterix.android.statistics.cache.stringCache
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object AdConfigCache {
    private val cache: Cache<String> by lazy { CacheFactory.createCache("adConfig") }
    var isBlack: String by observableStringCache("-1", { onBlackChanged(it) }) { cache }
        internal set

    var isCompliant: Boolean by boolCache { cache }
        internal set

    var compliantAdInit: Boolean by boolCacheWithDefault(true) { cache }
        internal set

    var businessId: String by observableStringCache("", { onBusinessIdChanged(it) }) { cache }
        internal set

    var blackType: String by stringCache { cache }
        internal set

    /**
     * Starts from the stored value, so a new collector gets the persisted business id before any
     * change happens.
     */
    private val _businessIdFlow = MutableStateFlow(businessId)
    val businessIdFlow: Flow<String> = _businessIdFlow.asStateFlow()

    // "1" marks the device as blacklisted
    private val _isBlackFlow = MutableStateFlow(isBlack == "1")
    val isBlackFlow: Flow<Boolean> = _isBlackFlow.asStateFlow()

    private fun onBusinessIdChanged(newValue: String) {
        _businessIdFlow.value = newValue
    }

    private fun onBlackChanged(newValue: String) {
        _isBlackFlow.value = newValue == "1"
        Log.i("CJAdSdk", "onBlackChanged: $newValue ${_isBlackFlow.value}")
    }

}
