/*
 * Base for recorders, holding the listener that receives their audio and events.
 */
package cj.youdao.ydasr.recorder

abstract class BaseRecorder(val mRecorderListener: RecorderListener) {
    abstract fun reset()
    abstract fun release()
    abstract fun startRecord()
    abstract fun stopRecord()
}
