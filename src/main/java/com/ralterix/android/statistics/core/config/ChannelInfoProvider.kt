package com.ralterix.android.statistics.core.config

/**
 * 渠道信息
 */
interface ChannelInfoProvider {
    /** 渠道号, e.g. "001" */
    val channel: String

    /** 实际安装渠道 */
    val realChannel: String
}
