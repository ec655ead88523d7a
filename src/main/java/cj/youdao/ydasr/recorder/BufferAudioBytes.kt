/*
 * A process-wide singleton that regroups recorded bytes into fixed 6400-byte chunks.
 * writeAudioBytes appends to a partial array and moves each full chunk into a FIFO list. next()
 * drains that list first, then hands out the leftover partial. writeAudioBytes, next and resetList
 * synchronize on the instance.
 */
package cj.youdao.ydasr.recorder

class BufferAudioBytes {
    companion object {
        @Volatile
        private var INSTANCE: BufferAudioBytes? = null

        /**
         * 获取单例
         */
        @JvmStatic
        fun getInstance(): BufferAudioBytes {
            // Double-checked locking: @Volatile on INSTANCE makes a created instance visible to
            // other threads, and the second check inside the lock stops two threads from both
            // creating one.
            if (INSTANCE == null) {
                synchronized(BufferAudioBytes::class.java) {
                    if (INSTANCE == null) {
                        INSTANCE = BufferAudioBytes()
                    }
                }
            }
            return INSTANCE!!
        }
    }

    var bufferList: MutableList<ByteArray> = mutableListOf()
    var currentByteArray: ByteArray = byteArrayOf()
    val maxLength = 6400

    /**
     * 写入录音的字节
     */
    @Synchronized
    fun writeAudioBytes(byteArray: ByteArray) {
        currentByteArray += byteArray
        //累计200ms的音频
        while (currentByteArray.size >= maxLength) {
            bufferList.add(
                currentByteArray.sliceArray(0 until maxLength)
            )
            currentByteArray = currentByteArray.sliceArray(maxLength until currentByteArray.size)
        }

    }

    @Synchronized
    fun next(): ByteArray {
        if (bufferList.size > 0) {
            val byteArray = bufferList[0]
            bufferList.removeAt(0)
            return byteArray
        }
        // With no full chunk queued, the partial tail is returned and cleared, so a short final
        // piece is still delivered. An empty array means nothing is buffered.
        val byteArray = currentByteArray
        if (byteArray.isNotEmpty()) {
            currentByteArray = byteArrayOf()
            return byteArray
        }

        return byteArrayOf()
    }

    /**
     * True only for full chunks; a partial tail is reported by hasBufferNext instead.
     */
    fun hasNext(): Boolean {
        return bufferList.size > 0
    }

    fun hasBufferNext(): Boolean {
        return currentByteArray.isNotEmpty()
    }

    /**
     * 重置buffer列表
     */
    @Synchronized
    fun resetList() {
        bufferList.clear()
        if (currentByteArray.isNotEmpty()) {
            currentByteArray = byteArrayOf()
        }
    }
}
