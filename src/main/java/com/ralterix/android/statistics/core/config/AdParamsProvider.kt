package com.ralterix.android.statistics.core.config

/**
 * 广告参数
 */
interface AdParamsProvider {
    /**
     * 热启动开屏的最小间隔，毫秒
     */
    val reSplashTimeLimit: Long
}
