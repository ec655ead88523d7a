/*
 * Holds the ASR settings in one shared instance that is created the first time getInstance is
 * called. Defaults are local silence detection off, server silence priority off, test URL off,
 * debug off and punctuation on. The log path and the extra map stay null until they are set. The
 * fields are package-visible, so classes in the same package can read them without the accessors.
 */
package cj.youdao.ydasr;

import java.util.Map;

public class AsrConfig {

    boolean mSilentDetection = false;           // 是否使用本地静音检测
    boolean mPriorityUseServerSilent = false;   // 是否优先使用服务器静音检测值
    boolean isTestUrl = false;
    boolean isDebug = false;
    boolean isPunctuation = true;
    /**
     * The log writer uses this value as the directory for its files.
     */
    String mLogFilePath;
    Map<String,Object> extra;

    private AsrConfig() {
    }

    /**
     * The holder class is initialised only when getInstance first touches it. This makes creation
     * lazy, and the JVM's class initialisation ensures only one instance is created across
     * threads.
     */
    private static class AsrConfigHolder {
        private static AsrConfig INSTANCE = new AsrConfig();
    }

    public static AsrConfig getInstance() {
        return AsrConfigHolder.INSTANCE;
    }

    public boolean isSilentDetection() {
        return mSilentDetection;
    }

    public boolean isTestUrl() {
        return isTestUrl;
    }

    public void setTestUrl(boolean testUrl) {
        isTestUrl = testUrl;
    }

    public void setSilentDetection(boolean silentDetection) {
        mSilentDetection = silentDetection;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    public boolean isPriorityUseServerSilent() {
        return mPriorityUseServerSilent;
    }

    public void setPriorityUseServerSilent(boolean priorityUseServerSilent) {
        mPriorityUseServerSilent = priorityUseServerSilent;
    }

    public boolean isPunctuation() {
        return isPunctuation;
    }

    public Map<String, Object> getExtra() {
        return extra;
    }

    public void setExtra(Map<String, Object> extra) {
        // Stores the caller's map reference as it is, so later changes the caller makes to that
        // map show through getExtra.
        this.extra = extra;
    }

    public void setPunctuation(boolean punctuation) {
        isPunctuation = punctuation;
    }

    public String getLogFilePath() {
        return mLogFilePath;
    }

    public void setLogFilePath(String logFilePath) {
        mLogFilePath = logFilePath;
    }
}
