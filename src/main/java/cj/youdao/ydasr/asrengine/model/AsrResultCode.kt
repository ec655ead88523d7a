/*
 * Pairs each response code string with a Chinese description. Negative codes cover connection,
 * recording, permission and silence cases, "0" means success, and positive codes are errors the
 * service reports. getEnumByCode turns a raw code string into an entry by a linear search. It maps
 * a null or unmatched code to INTERNAL_OTHER_FAILED, so callers always get a non-null value.
 */
package cj.youdao.ydasr.asrengine.model

/**
 * 识别返回MSG code 对照
 */
enum class AsrResultCode(val code: String,
                         val des: String) {

    /** 连不上云端服务器 */
    CONNECT_SERVER_FAILED("-14", "未成功连接服务器"),

    /** 当前网络不可用 */
    INTERNAL_NETWORK_NOT_AVAILABLE("-13", "当前网络不可用"),

    /** 服务请求超时 */
    ASR_SERVER_TIME_OUT("-12", "服务请求超时"),

    /** 服务端无响应 */
    ASR_SERVER_NO_RESPONSE("-11", "服务端无响应"),

    /** 服务端异常 */
    ASR_SERVER_ERROR("-10", "服务端异常"),

    /** 说话时间太短 */
    ASR_SHORT_TIME_TALK("-9", "说话时间太短"),

    /** 没有说话 */
    ASR_SILENT_NO_TALK("-8", "没有说话"),


    /** 后置静音过长 */
    ASR_SILENT_END("-7", "后置静音超时"),

    /** 前置静音过长 */
    ASR_SILENT_START("-6", "前置静音超时"),


    /** 权限检查失败 */
    INTERNAL_PERMISSION_ERROR("-5", "权限检查失败"),

    /**  录音错误 */
    INTERNAL_RECORD_ERROR("-4", "录音失败"),

    /**  其他错误 */
    INTERNAL_OTHER_FAILED("-3", "其他错误"),

    /**  网络连接错误 */
    INTERNAL_CONNECT_FAILED("-2", "网络连接错误"),

    /**  context引用错误 */
    INTERNAL_CONTEXT_LOST("-1", "context引用错误"),

    /** 成功 */
    SUCCESS("0", "成功"),

    /** 缺少必选参数 */
    PARAM_MISSING("101", "缺少必填的参数"),

    /** 不支持的语言类型 */
    UNSUPPORTED_LANG("102", "不支持的语言类型"),


    /** 不支持的接口版本 */
    UNSUPPORTED_VERSION("104", "不支持的接口版本"),

    /** 不支持的签名方式 */
    UNSUPPORTED_SIGNATURE_TYPE("105", "不支持的签名类型"),

    /** 不支持的返回格式 */
    UNSUPPORTED_RESPOND_TYPE("106", "不支持的返回格式"),

    /** 不支持的加密方式 */
    UNSUPPORTED_ENCRYPT_TYPE("107", "不支持的传输加密类型"),

    /** 无效的应用ID */
    INVALID_APP_KEY("108", "appKey无效"),

    /** 无有效实例 */
    SERVICE_NOT_FOUND("110", "无相关服务的有效实例"),

    /** 无效的设备*/
    INVALID_DEV_ID("111", "devId无效"),

    /** 无效的产品ID*/
    INVALID_PRODUCT_ID("112", "productId无效"),

    /** 解密错误*/
    ENCRYPT_ERROR("201", "解密失败，可能为DES,BASE64,URLDecode的错误"),

    /**
     * Shares its description with ENCRYPT_ERROR but is a separate entry for code "202", so lookups
     * keep the two codes apart.
     */
    ENCRYPT_ERROR_2("202", "解密失败，可能为DES,BASE64,URLDecode的错误"),

    /**  访问IP地址不在可访问IP列表中 */
    IP_ERROR("203", "访问IP地址不在可访问IP列表"),

    /**  访问平台类型不一致 */
    PLATFORM_MISMATCHES("205", "请求的接口与应用的平台类型不一致"),

    /**   时间戳无效导致签名校验失败 */
    TIMESTAMP_ERROR("206", "时间戳无效导致签名校验失败"),

    /**  重复请求*/
    REPEAT_REQUEST("207", "重复请求"),

    /** 服务端的其它异常 */
    SERVER_ERROR("303", "服务端的其它异常"),

    /** 服务器要断开socket连接的信号 */
    END_MSG_MISSING("304", "服务器要断开socket连接的信号"),

    /**
     * 账户已经欠费停止
     */
    ACCOUNT_ARREARAGE("401", "账户已经欠费停止"),

    /**  不支持的语音格式 */
    UNSUPPORTED_AUDIO_FORMAT("9001", "不支持的语音格式"),

    /**  不支持的语音采样率 */
    UNSUPPORTED_AUDIO_SIMPLE_RATE("9002", "不支持的语音采样率"),

    /**  不支持的语音声道 */
    UNSUPPORTED_AUDIO_CHANNEL("9003", "不支持的语音声道"),

    /**  不支持的语音上传类型 */
    UNSUPPORTED_AUDIO_TYPE("9004", "不支持的语音上传类型"),

    /**
     * Kept apart from UNSUPPORTED_LANG ("102"), so getEnumByCode returns this entry only for
     * "9005".
     */
    UNSUPPORTED_LANG_2("9005", "不支持的语音识别 Language类型"),

    /**
     * Codes jump from 9005 to 9012 here, so a code with no entry, such as "9006", resolves to
     * INTERNAL_OTHER_FAILED.
     */
    UNSUPPORTED_ASR_TYPE("9012", "不支持的asr时长类型"),

    /**  ASR识别失败 */
    ASR_ERROR("9301", "ASR识别失败"),

    /**  服务器内部错误 */
    SERVER_INTERNAL_ERROR("9303", "服务器内部错误"),

    /**  服务频率受限 */
    CONNECTION_RATE_LIMIT("9411", "访问频率受限（超过最大调用次数）"),

    /**  超过最大处理语音长度 */
    AUDIO_LENGTH_OVER("9412", "超过最大处理语音长度");



    companion object {
        /**
         * Matches by exact string equality, so "0" gives SUCCESS but "00" or " 0" does not.
         */
        fun getEnumByCode(code: String?): AsrResultCode {
            return if (code == null) {
                INTERNAL_OTHER_FAILED
            } else {
                // first throws NoSuchElementException when nothing matches, and the catch turns
                // that into the fallback. Entries are scanned in declaration order, and since
                // every code is unique, at most one entry can match.
                try {
                    AsrResultCode.values().first { it.code == code }
                } catch (e: Exception) {
                    INTERNAL_OTHER_FAILED
                }
            }
        }
    }
}
