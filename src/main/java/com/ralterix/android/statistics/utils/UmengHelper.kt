/*
 * Thin wrappers over the UMConfigure and MobclickAgent calls; the overloads without key and
 * channel take them from AdSdk.adConfig and AdSdk.getChannel.
 */
package com.ralterix.android.statistics.utils

import android.content.Context
import com.ralterix.android.statistics.core.AdSdk
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

object UmengHelper {

    /**
     * 用 AdConfig 的友盟 key 和渠道预初始化
     */
    fun preInit(context: Context) {
        preInit(context, AdSdk.adConfig.umKey, AdSdk.getChannel())
    }

    fun preInit(context: Context, umKey: String, umChannel: String) {
        UMConfigure.preInit(context, umKey, umChannel)
    }

    fun init(context: Context) {
        init(context, AdSdk.adConfig.umKey, AdSdk.getChannel())
    }

    fun init(context: Context, umKey: String, umChannel: String) {
        // Passes the phone device type and an empty string as the final argument.
        UMConfigure.init(context, umKey, umChannel, UMConfigure.DEVICE_TYPE_PHONE, "")
    }

    fun getOAId(context: Context, callback: (String?) -> Unit) {
        // The callback gets the value UMConfigure delivers, which may be null.
        UMConfigure.getOaid(context) { callback(it) }
    }

    fun onEvent(context: Context, eventId: String) {
        MobclickAgent.onEvent(context, eventId)
    }
}
