package com.ralterix.android.sysinfo

/// CPU 名称，由 cpuinfo-libs 读取；先 System.loadLibrary("cpuinfo-libs")，再 initLibrary()
object CpuDataNativeProvider {

    external fun initLibrary()

    /// 未读到时为 ""
    val cpuName: String
        get() = readCpuName()

    private external fun readCpuName(): String
}
