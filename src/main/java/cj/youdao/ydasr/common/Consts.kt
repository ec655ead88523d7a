/*
 * Holds shared constants for the speech service: the domain lookup and websocket addresses, a DES
 * key, the server's authentication-failure code and two timeout messages.
 */
package cj.youdao.ydasr.common

object Consts {
    //获取服务域名的地址
    const val hostUrls = "https://openapi.youdao.com/v1/domains?"

    //推流识别 websocket 地址
    const val zhiyunWsUrl = "wss://openapi.youdao.com"

    //DES秘钥
    const val zhiyunDesKey = "<DESKEY>"

    //服务器认证失败 code。
    const val auth_failed: String = "202"

    const val connect_time_out: String = "connect timeout"
    const val reconnect_time_out: String = "reconnect failure"
}
