/*
 * One shared Gson with HTML escaping off, so <, > and & are written unescaped.
 */
package com.ralterix.android.statistics.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object GsonFactory {
    val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
}
