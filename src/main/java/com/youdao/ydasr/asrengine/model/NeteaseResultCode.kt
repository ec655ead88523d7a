/*
 * Result codes by string value; "0", SUCCESS, is the only entry.
 */
package com.youdao.ydasr.asrengine.model

enum class NeteaseResultCode(val code: String) {
    SUCCESS("0")
}
