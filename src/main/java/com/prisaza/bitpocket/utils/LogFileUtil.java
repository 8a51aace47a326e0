/*
 * Appends timestamped, tagged lines to logs/app.log under the app's private files directory and
 * creates the directory when it is needed. Failures are only reported to logcat and are not
 * thrown.
 */
package com.prisaza.bitpocket.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class LogFileUtil {
    private static final String TAG = "LogFileUtil";
    private static final String LOG_DIR = "logs";
    private static final String LOG_FILE = "app.log";

    private LogFileUtil() {
    }

    private static File getLogDirectory(Context context) {
        File dir = new File(context.getFilesDir(), LOG_DIR);
        // A failed mkdirs is only logged; the path is still returned, so opening the file later
        // fails and writeLog catches that.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "Cannot create log directory: " + dir.getAbsolutePath());
        }
        return dir;
    }

    public static String getLogDirectoryPath(Context context) {
        return getLogDirectory(context).getAbsolutePath();
    }

    public static File getLogFile(Context context) {
        return new File(getLogDirectory(context), LOG_FILE);
    }

    /**
     * synchronized keeps concurrent callers from interleaving text within a line. Each call opens
     * the file in append mode and closes it again.
     */
    public static synchronized void writeLog(Context context, String message, String tag) {
        // A new SimpleDateFormat is created per call because the class is not thread-safe, and
        // Locale.US keeps the digits Western on any device.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        String line = time + " [" + tag + "] " + message + "\n";
        try (Writer writer = new OutputStreamWriter(
                new FileOutputStream(getLogFile(context), true), StandardCharsets.UTF_8)) {
            writer.write(line);
        } catch (IOException e) {
            Log.e(TAG, "writeLog failed", e);
        }
    }
}
