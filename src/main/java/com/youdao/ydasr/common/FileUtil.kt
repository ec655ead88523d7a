package com.youdao.ydasr.common

import java.io.File

object FileUtil {

    /**
     * The cache file that the first frame is written to with its WAV header.
     */
    fun getFirstWavFile(dir: File): File {
        return File(dir, "first_frame.wav")
    }

    fun readAudioFile(file: File): ByteArray? {
        return cj.youdao.ydasr.common.FileUtil.readAudioFile(file)
    }
}
