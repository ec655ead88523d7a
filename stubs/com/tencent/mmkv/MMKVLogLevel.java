// Stand-in for MMKV (its native library is built for Android devices and does not load on this JVM).
package com.tencent.mmkv;

public enum MMKVLogLevel {
    LevelDebug, LevelInfo, LevelWarning, LevelError, LevelNone
}
