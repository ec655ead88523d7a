/*
 * Concrete BaseRecorder whose only stateful step so far is reset, which flags the next audio frame
 * as the first one.
 */
package com.youdao.ydasr.recorder

class YdRecorder(recorderListener: RecorderListener) : BaseRecorder(recorderListener) {

    companion object {
        private const val RECORD_INTERVAL = 200
    }

    /**
     * Starts false and is set to true only by reset.
     */
    private var mIsFirstFrame = false

    override fun startRecord() {

    }

    override fun stopRecord() {

    }

    override fun release() {

    }

    override fun reset() {
        mIsFirstFrame = true
    }

    private fun sendHeaderWithData(bytes: ByteArray) {

    }
}
