package com.ralterix.android.statistics.core.config;

/**
 * 渠道信息. Java, so Kotlin callers may read it both as {@code channel} and {@code getChannel()}.
 */
public interface ChannelInfoProvider {
    /** 渠道号, e.g. "001" */
    String getChannel();

    /** 实际安装渠道 */
    String getRealChannel();
}
