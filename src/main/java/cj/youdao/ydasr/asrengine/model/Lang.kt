/*
 * Maps each enum constant to a string code in lang; marked deprecated.
 */
package cj.youdao.ydasr.asrengine.model

@Deprecated("no longer use")
enum class Lang(val lang: String) {
    EN("en"),
    CHS("zh-CHS"),
    YUE("yue"),
    AUTO("auto")
}
