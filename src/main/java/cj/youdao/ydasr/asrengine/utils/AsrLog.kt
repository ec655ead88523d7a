/*
 * Logs a message at one of five Android levels under the shared tag AsrManager, but only when
 * AsrConfig's debug flag is set. Every message also goes to LogManager.write whatever that flag
 * is, with no level or tag attached.
 */
package cj.youdao.ydasr.asrengine.utils

import android.util.Log
import cj.youdao.ydasr.AsrConfig
import cj.youdao.ydasr.log.LogManager

class AsrLog {
    companion object {

        private const val TAG = "AsrManager"

        fun d(msg: String) {
            if (AsrConfig.getInstance().isDebug) {
                Log.d(TAG, msg)
            }
            // Runs even when debug is off, so LogManager receives messages that logcat never
            // shows.
            LogManager.write(msg)
        }

        fun e(msg: String) {
            if (AsrConfig.getInstance().isDebug) {
                Log.e(TAG, msg)
            }
            LogManager.write(msg)
        }

        fun v(msg: String) {
            if (AsrConfig.getInstance().isDebug) {
                Log.v(TAG, msg)
            }
            LogManager.write(msg)
        }

        fun w(msg: String) {
            if (AsrConfig.getInstance().isDebug) {
                Log.w(TAG, msg)
            }
            LogManager.write(msg)
        }

        fun i(msg: String) {
            if (AsrConfig.getInstance().isDebug) {
                Log.i(TAG, msg)
            }
            LogManager.write(msg)
        }
    }
}
