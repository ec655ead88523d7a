/*
 * Reports total and usable bytes of the data directory and, only when mounted, of primary external
 * storage. Each property reads the file system anew on every access and yields null when the
 * reported total is zero or less.
 */
package com.ralterix.android.sysinfo

import android.os.Environment

object StorageDataProvider {

    val internalStorageState: StorageState? get() {
        val filePath = Environment.getDataDirectory()
        val total = filePath.totalSpace
        if (total > 0) {
            return StorageState(total = total, available = filePath.usableSpace)
        }
        return null
    }

    val externalStorageState: StorageState? get() {
        val status = Environment.getExternalStorageState()
        if (status == Environment.MEDIA_MOUNTED) {
            val filePath = Environment.getExternalStorageDirectory()
            val total = filePath.totalSpace
            val available = filePath.usableSpace
            if (total > 0) {
                return StorageState(total = total, available = available)
            }
        }
        return null
    }
}
