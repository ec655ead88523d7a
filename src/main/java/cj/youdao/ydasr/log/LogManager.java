/*
 * Sends log lines from any thread to one background HandlerThread, where LogHandler writes them in
 * the order they arrive. The thread and handler are created on the first write through the lazy
 * holder.
 */
package cj.youdao.ydasr.log;

import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

public class LogManager {

    private static final String TAG = "YoudaoASR";
    private static final String THREAD_NAME = "logThread";

    private LogHandler mLogHandler;

    private static class LogManagerHolder {
        private static LogManager INSTANCE = new LogManager();
    }

    private LogManager() {
        // Background priority keeps disk writes from competing with UI and audio threads.
        HandlerThread handlerThread = new HandlerThread(THREAD_NAME, Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        mLogHandler = new LogHandler(handlerThread.getLooper());
    }

    public static void write(String logInfo) {
        sendMessage(LogHandler.MESSAGE_ASR_LINE, logInfo);
    }

    private static void sendMessage(int what, String logInfo) {
        // Message.obtain takes a message from the shared pool instead of allocating a new one for
        // each line.
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = logInfo;
        LogManagerHolder.INSTANCE.mLogHandler.sendMessage(msg);
    }
}
