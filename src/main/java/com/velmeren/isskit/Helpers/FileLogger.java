/*
 * Each call to log opens the file in append mode, writes one line with the local time to the
 * millisecond, the tag and the message, and closes it again; a write failure goes to LogManager
 * instead of being thrown.
 */
package com.velmeren.isskit.Helpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends time-stamped lines to one log file in the logs folder (the app's files folder).
 */
public class FileLogger {

    private final File mFile;
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public FileLogger(String fileName) {
        mFile = new File(getLogsDir(), fileName);
    }

    public static String getLogsDir() {
        return AssetManager.getFilesDir();
    }

    /**
     * Synchronized because the shared SimpleDateFormat is not thread-safe, and so that lines from
     * this instance never interleave.
     */
    public synchronized void log(String tag, String message) {
        try (FileWriter writer = new FileWriter(mFile, true)) {
            writer.write(String.format("%s %s: %s\n", mTimeFormat.format(new Date()), tag, message));
        } catch (IOException e) {
            LogManager.log(e);
        }
    }
}
