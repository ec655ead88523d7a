/*
 * Thin logging wrapper that forwards each message to android.util.Log under one fixed tag, and
 * writes nothing unless the build is a debug build.
 */
package com.youdao.ydasr.asrengine.utils

import android.util.Log
import com.youdao.ydasr.BuildConfig

/**
 * Description: 自定义的日志打印工具
 */
class AsrLog {

    companion object {
        private const val TAG = "AsrManager"

        /**
         * Each level checks BuildConfig.DEBUG on every call, so release builds skip the Log call
         * entirely.
         */
        fun d(msg: String) {
            if (BuildConfig.DEBUG) Log.d(TAG, msg)
        }
        fun e(msg: String) {
            if (BuildConfig.DEBUG) Log.e(TAG, msg)
        }
        fun v(msg: String) {
            if (BuildConfig.DEBUG) Log.v(TAG, msg)
        }
        fun w(msg: String) {
            if (BuildConfig.DEBUG) Log.w(TAG, msg)
        }
        fun i(msg: String) {
            if (BuildConfig.DEBUG) Log.i(TAG, msg)
        }
    }
}
