package com.ralterix.android.statistics.workflow

/**
 * Sealed, so a when over these events can be exhaustive without an else.
 */
sealed class SingleReceiverEvent {
    // start home page
    data object StartHomePage : SingleReceiverEvent()
}
