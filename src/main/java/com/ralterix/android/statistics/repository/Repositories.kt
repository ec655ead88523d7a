package com.ralterix.android.statistics.repository

import com.ralterix.android.statistics.repository.impl.AdRepositoryImpl

/**
 * Holds one shared AdRepository, built as AdRepositoryImpl on first access.
 */
object Repositories {
    val adRepository: AdRepository by lazy { AdRepositoryImpl() }
}
