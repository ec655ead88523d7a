// Stand-in for the online recognition SDK's constants: the sample rates a request names.
package com.youdao.sdk.common;

public class Constants {
    public static final String RATE_16000 = "16000";
}
