/*
 * Empty FileProvider subclass; all of its behavior comes from androidx FileProvider.
 */
package com.ralterix.android.statistics.provider

import androidx.core.content.FileProvider

internal class AdProvider : FileProvider()
