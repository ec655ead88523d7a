package com.ralterix.android.statistics.core

/**
 * 统一错误码
 */
object ErrorCode {

    /**
     * 广告数据无效
     * 比如：
     *        null == data.videos ||
     *                 data.videos.isNullOrEmpty() ||
     *                 null == data.videos[0].video ||
     *                 data.videos[0].video.isNullOrEmpty()
     */
    const val ErrorRewardAdInvalid = 0
    /**
     * Success is 200, while 0 means invalid ad data, so 0 must not be treated as success.
     */
    const val Success = 200
    /**
     * 广告未准备好
     */
    const val ErrorRewardAdNotReady = -1

    /**
     * 广告视频播放出错
     */
    const val ErrorRewardAdVideoError = -2

    /**
     * SDK 未初始化
     */
    const val ErrorRewardAdSdkNotInit = -3

    /**
     * 网络无效
     */
    const val ErrorNetworkInvalid = -99

    /**
     * 内部 API 错误
     */
    const val ErrorInternalApi = -5

    /**
     * 未知异常
     */
    const val ErrorRewardAdUnknown = -100

    const val ErrorAdLoadFailed = -6
}
