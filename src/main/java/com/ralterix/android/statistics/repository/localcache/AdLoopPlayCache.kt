package com.ralterix.android.statistics.repository.localcache

import com.ralterix.android.statistics.cache.Cache
import com.ralterix.android.statistics.cache.CacheFactory
import com.ralterix.android.statistics.cache.intCache
import com.ralterix.android.statistics.cache.stringCache

/**
 * 轮播策略缓存. A strategy is a run of 3-digit platform numbers taken in turn, "101" being the
 * app's own (local) ads, e.g. "101001".
 */
object AdLoopPlayCache {
    private const val LOCAL_PLATFORM = "101"

    private val cache: Cache<String> by lazy { CacheFactory.createCache("adLoopPlay") }

    private var videoStrategy: String by stringCache { cache }
    private var feedStrategy: String by stringCache { cache }
    private var splashStrategy: String by stringCache { cache }
    private var insertStrategy: String by stringCache { cache }
    private var splashTurn: Int by intCache { cache }

    fun setVideoLoopPlay(value: String) {
        videoStrategy = value
    }

    fun setFeedLoopPlay(value: String) {
        feedStrategy = value
    }

    fun setSplashLoopPlay(value: String) {
        splashStrategy = value
        splashTurn = 0
    }

    fun setInsertLoopPlay(value: String) {
        insertStrategy = value
    }

    /**
     * Takes the splash strategy's next turn; true when that turn is the local platform's.
     */
    fun canLoadLocalSplash(): Boolean {
        val platforms = splashStrategy.chunked(3)
        if (platforms.isEmpty()) {
            return false
        }
        val turn = splashTurn % platforms.size
        splashTurn = turn + 1
        return platforms[turn] == LOCAL_PLATFORM
    }
}
