/*
 * Outcome of one ad load: the loaded ad, or an error code with its message.
 */
package com.ralterix.android.statistics.core

sealed interface AdLoadState {
    data class Success(val ad: Ad) : AdLoadState
    // code : {@link ErrorCode}
    data class Error(val code: Int, val message: String?) : AdLoadState
}
