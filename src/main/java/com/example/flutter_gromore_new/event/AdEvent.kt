/*
 * toMap flattens an event into a four-key map (type, event, uuid, params) for sending to Flutter.
 */
package com.example.flutter_gromore_new.event

/**
 * 发给 Flutter 的广告事件，例如 AdEvent("rewardType", "onShow", uuid, params)
 */
class AdEvent(
    val type: String,
    val event: String,
    val uuid: String,
    val params: MutableMap<String, String>
) {
    fun toMap(): Any? = mapOf(
        "type" to type,
        "event" to event,
        "uuid" to uuid,
        "params" to params
    )
}
