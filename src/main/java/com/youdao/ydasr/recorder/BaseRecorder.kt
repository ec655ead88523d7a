/*
 * Abstract recorder contract: start, stop, release and reset, reporting to a listener.
 */
package com.youdao.ydasr.recorder

abstract class BaseRecorder(val mRecorderListener: RecorderListener) {

    abstract fun startRecord()

    abstract fun stopRecord()

    abstract fun release()

    abstract fun reset()
}
