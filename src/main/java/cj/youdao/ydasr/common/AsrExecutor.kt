/*
 * Routes work onto two threads: Runnables are posted, delayed or removed through one Handler on
 * the main looper, and other Runnables are queued in order on a single background thread named
 * "asr-thread".
 */
package cj.youdao.ydasr.common

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Main-looper posts for callbacks and timers, and one background thread for socket sends.
 */
object AsrExecutor {

    private var mUiHandler: Handler? = null

    private val mAsrExecutor: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "asr-thread") }

    @Synchronized
    private fun uiHandler(): Handler {
        val mainLooper = Looper.getMainLooper()
        // Builds the handler when none exists yet or when it is bound to another looper, so every
        // post lands on the main thread.
        if (mUiHandler?.looper != mainLooper) {
            mUiHandler = Handler(mainLooper)
        }
        return mUiHandler!!
    }

    fun runOnUiThread(r: Runnable) {
        uiHandler().post(r)
    }

    fun runOnUiThreadDelay(r: Runnable, delayMs: Long) {
        uiHandler().postDelayed(r, delayMs)
    }

    fun removeUiRunnable(r: Runnable) {
        uiHandler().removeCallbacks(r)
    }

    fun runOnAsrThread(r: Runnable) {
        mAsrExecutor.execute(r)
    }
}
