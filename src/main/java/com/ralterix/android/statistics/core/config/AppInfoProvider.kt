/*
 * Read-only string identifiers that an implementer supplies: version, client and project id.
 */
package com.ralterix.android.statistics.core.config

/**
 * 应用信息，随每个请求上报
 */
interface AppInfoProvider {
    val version: String
    val appClient: String
    val projectId: String
}
