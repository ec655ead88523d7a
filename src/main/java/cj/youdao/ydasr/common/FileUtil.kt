package cj.youdao.ydasr.common

import cj.youdao.ydasr.asrengine.utils.AsrLog
import java.io.File
import java.io.IOException

object FileUtil {

    /**
     * The whole file, or null when it cannot be read.
     */
    fun readAudioFile(file: File): ByteArray? {
        return try {
            file.readBytes()
        } catch (e: IOException) {
            AsrLog.e("FileUtil readAudioFile error: $e")
            null
        }
    }
}
