/*
 * Nullable IP report result: business id, IP address and its city.
 */
package com.ralterix.android.statistics.repository.model

data class ReportIpBean(
    val businessId: String? = null,
    val ip: String? = null,
    val ipCity: String? = null
)
