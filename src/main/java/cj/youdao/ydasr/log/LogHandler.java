/*
 * Runs on a background looper and turns each queued log string into a timestamped line appended to
 * a per-day "date_asr.txt" file in the configured log directory. Before each write it removes .txt
 * files from that directory whose path holds neither today's nor yesterday's date. Work happens
 * only in handleMessage, so file access is serialised on the looper thread.
 */
package cj.youdao.ydasr.log;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cj.youdao.ydasr.AsrConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class LogHandler extends Handler {

    private static final String FORMAT_DATE_TIME = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String FORMAT_DATE = "yyyy-MM-dd";
    static final int MESSAGE_ASR_LINE = 2;

    LogHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_ASR_LINE:
                // Messages whose obj is not a String are dropped without writing or pruning.
                if (msg.obj instanceof String) {
                    deleteTwoDaysBefore(AsrConfig.getInstance().getLogFilePath());
                    writeAsrLine((String) msg.obj);
                }
                break;
        }
    }

    private static void writeAsrLine(String logInfo) {
        final StringBuilder sb = new StringBuilder();
        appendLog(sb, logInfo);
        writeToFile(sb, "asr");
    }

    private static StringBuilder appendLog(StringBuilder sb, String logInfo) {
        // Builds one line as "yyyy-MM-dd HH:mm:ss.SSS", two spaces, the text and a newline.
        return sb.append(dateTime())
                 .append("  ")
                 .append(logInfo)
                 .append("\n");
    }

    private static void writeToFile(CharSequence data, String fileTag) {
        try {
            File root = new File(AsrConfig.getInstance().getLogFilePath());

            if (!root.exists()) {
                // Missing parents are created too.
                root.mkdirs();
            }

            // The name is recomputed for every write, so the first line after midnight starts a
            // new file.
            File file = new File(root, date() + "_" + fileTag + ".txt");
            if (!file.exists()) {
                file.createNewFile();
            }

            writeFileAppend(file, data);
        } catch (Exception e) {
            // ignore
        }
    }

    private static void deleteTwoDaysBefore(String filePath) {
        List<String> files = getFilesByFilePath(filePath);
        // With fewer than two .txt files nothing is pruned, so a single old file stays until
        // another one appears.
        if (files.size() < 2) {
            return;
        }

        // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, which still fits in an int.
        String yesterday = formatDate(System.currentTimeMillis() - 24 * 60 * 60 * 1000);
        String today = formatDate(System.currentTimeMillis());
        for (int i = 0; i < files.size(); i++) {
            // The check runs on the full path string and covers every .txt file in the directory,
            // not only the asr ones. A file is kept when its path contains either date text.
            if (!files.get(i).contains(yesterday) && !files.get(i).contains(today)) {
                deleteLog(files.get(i));
            }
        }
    }

    private static void deleteLog(String logPath) {
        File file = new File(logPath);
        if (file.exists()) {
            file.delete();
        }
    }

    private static List<String> getFilesByFilePath(String filePath) {
        File file = new File(filePath);
        File[] tempList = null;
        List<String> fileNames = new ArrayList<>();

        if (file.exists()) {
            // listFiles returns null when the path is not a readable directory, and that case
            // yields an empty list.
            tempList = file.listFiles();
            if (tempList == null) {
                return fileNames;
            }

            for (int i = 0; i < tempList.length; i++) {
                if (!tempList[i].toString().endsWith(".txt")) {
                    continue;
                }
                fileNames.add(tempList[i].toString());
            }
        }
        return fileNames;
    }

    public static boolean writeFileAppend(File file,
                                          CharSequence data) {
        try {
            if (!file.exists() && !file.createNewFile()) {
                return false;
            }

            // Passing true opens the file in append mode, so earlier lines are kept.
            FileOutputStream fos = new FileOutputStream(file, true);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            try {
                writer.append(data);
                // Closing the writer flushes its buffered characters into fos before fos itself is
                // flushed.
                writer.close();

                fos.flush();
            } finally {
                // Closes the file even when a write fails.
                fos.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String date() {
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared. The
        // default locale decides the digits used in file names.
        return new SimpleDateFormat(FORMAT_DATE, Locale.getDefault()).format(new Date(System.currentTimeMillis()));
    }

    private static String formatDate(long date) {
        return new SimpleDateFormat(FORMAT_DATE, Locale.getDefault()).format(new Date(date));
    }

    private static String dateTime() {
        return new SimpleDateFormat(FORMAT_DATE_TIME, Locale.getDefault()).format(new Date(System.currentTimeMillis()));
    }

}
