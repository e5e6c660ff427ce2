/*
 * Routes the app's log messages through Timber into a custom tree that timestamps each record and
 * writes it to a dated text file on one background thread. The public static helpers format
 * messages, drop those whose tag is in the ignored list, and funnel everything into logToFile.
 * logToFile briefly sets the tree's target path under a lock, so that exactly one Timber call
 * picks it up. For default-file records the tree sends a Crashlytics breadcrumb and appends a
 * summary of the caller's stack. It also bounds the queue of pending writes and counts dropped
 * records so they can be reported later. Nothing reaches the tree until setup plants it, and setup
 * also builds the file path prefix. A default uncaught-exception handler waits briefly for queued
 * writes before passing the crash on.
 */
package com.velmeren.isskit.Helpers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class LogManager extends ActivityManagerBase {

    /**
     * Sets the length of separator lines and the column at which the caller trace starts after a
     * default-file message.
     */
    private static final int PAGE_WIDTH = 100;
    private static final String DEFAULT_LOGGER_NAME = "iCRLog";
    private static final String DEFAULT_LOG_FILE_PREFIX = DEFAULT_LOGGER_NAME + "_";
    private static final String LOG_FILE_DATE_FORMAT = "yyyy-MM-dd";
    private static final String LOG_ENTRY_DATE_FORMAT = "HH:mm:ss.SSS";
    /**
     * Holds the directory plus name prefix, built by setup and empty before it; each record
     * appends the date and ".txt", e.g. ".../iCRLog_main_" + date + ".txt".
     */
    private static String sLogFilePath = "";

    public static final String PERFORMANCE_LOG_TAG = "ANR-trace";
    public static final String EXTENDED_API_LOG_TAG = "Extended API Log";
    /**
     * SimpleDateFormat is not thread-safe, so getLogFileNameForDate synchronizes on this shared
     * instance before formatting.
     */
    public static final SimpleDateFormat sLogFileNameDateFormat = new SimpleDateFormat(LOG_FILE_DATE_FORMAT, Locale.US);
    /**
     * Only writeToFile uses this, and it runs on the writer thread alone, so no lock is taken.
     */
    private static final SimpleDateFormat sLogEntryDateFormat = new SimpleDateFormat(LOG_ENTRY_DATE_FORMAT, Locale.US);
    private static final AppLoggingTree sLoggingTree = new AppLoggingTree();

    /**
     * Checked with contains, so a tag is filtered only when it equals an entry exactly, not when
     * it merely starts with one.
     */
    private static List<String> sIgnoredLogPrefixes = new ArrayList<>();

    // Log records are written on a background thread.
    // Pending log records are flushed before the app crashes.
    private static final int MAX_PENDING_LOG_RECORDS = 2000;
    /**
     * Upper bound on how long flushPendingLogs blocks, including during a crash.
     */
    private static final int CRASH_FLUSH_TIMEOUT_MS = 1000;
    /**
     * A single thread with one looper writes every record, so records reach the file in the order
     * they were posted.
     */
    private static final HandlerThread sLogWriterThread = new HandlerThread("iCRLogWriter", Process.THREAD_PRIORITY_BACKGROUND);
    private static final Handler sLogWriterHandler;
    /**
     * Incremented when a record is posted and decremented after its write finishes; compared
     * against MAX_PENDING_LOG_RECORDS.
     */
    private static final AtomicInteger sPendingLogRecords;
    /**
     * Counts records refused while the queue was full; reset to zero when writeRecord reports
     * them.
     */
    private static final AtomicInteger sDroppedLogRecords;
    static {
        // The thread must be started before getLooper, which waits for the looper to exist.
        sLogWriterThread.start();
        sLogWriterHandler = new Handler(sLogWriterThread.getLooper());
        // Captures whatever default handler exists when this class is first loaded and chains to
        // it.
        installCrashSafeguard();

        sPendingLogRecords = new AtomicInteger();
        sDroppedLogRecords = new AtomicInteger();
    }

    private static void installCrashSafeguard() {
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                // Flush errors are swallowed so the previous handler still receives the crash.
                flushPendingLogs();
            } catch (Exception ignored) { }

            // When no handler existed before, nothing is called after the flush.
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        });
    }

    /**
     * Flush pending log records synchronously. Should be called when the app
     * is about to crash to ensure crucial log information is not lost.
     * Blocks the caller thread only while draining the currently queued writes.
     */
    public static void flushPendingLogs() {
        // On the writer thread, the posted latch task could not run until this call returned, so
        // waiting would only burn the full timeout.
        if (Thread.currentThread() == sLogWriterThread) {
            return;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        // The handler runs messages in order, so the latch opens only after every write queued
        // before it; a slow queue is abandoned after 1000 ms.
        sLogWriterHandler.post(latch::countDown);
        try {
            latch.await(CRASH_FLUSH_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared, so the caller can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Calls the base-class setup, plants the tree so Timber calls reach it, stores the ignore list
     * and builds sLogFilePath.
     */
    public static void setup(Context applicationContext, String logFileSuffix, List<String> ignoredLogPrefixes) {
        setup(applicationContext);
        Timber.plant(sLoggingTree);

        setIgnoredLogPrefixes(ignoredLogPrefixes);

        String filePrefix = "";
        // A suffix "main" yields the prefix "iCRLog_main_"; a null or empty suffix yields
        // "iCRLog_".
        if (!TextUtils.isEmpty(logFileSuffix)) {
            filePrefix = logFileSuffix + "_";
        }

        final File path = new File(AssetManager.getFilesDir());
        sLogFilePath = String.format("%s/%s%s", path, DEFAULT_LOG_FILE_PREFIX, filePrefix);
    }


    public static void setIgnoredLogPrefixes(List<String> prefixes) {
        // Keeps the given list object itself. It must not be null, because every filter check
        // calls contains on it.
        sIgnoredLogPrefixes = prefixes;
    }

    public static boolean isLogTagEnabled(String tag) {
        return !sIgnoredLogPrefixes.contains(tag);
    }

    private static String repeatString(int count, String string) {
        // Concatenates count copies, e.g. count 3 with "-" gives "---".
        return TextUtils.join("", Collections.nCopies(count, string));
    }

    public static void lineSeparator() {
        log(repeatString(PAGE_WIDTH, "-"));
    }

    /**
     * Formats frame level as "method (File.java:42)", or returns an empty string when level is
     * past the end of the array.
     */
    private static String getCallerOfLevel(int level, StackTraceElement[] stackTraceElements) {
        if (stackTraceElements.length <= level) {
            return "";
        }

        final StackTraceElement stackTraceElement = stackTraceElements[level];
        final String fileName = stackTraceElement.getFileName();
        final int lineNumber = stackTraceElement.getLineNumber();
        final String methodName = stackTraceElement.getMethodName();
        return String.format(Locale.US, "%s (%s:%d)", methodName, fileName, lineNumber);
    }

    public static String getStackTraceString(StackTraceElement[] stackTraceElements) {
        // Produces a header line followed by one line per frame, each in StackTraceElement's own
        // text form.
        StringBuilder callStackStringBuilder = new StringBuilder(">>>>>>> Logging stack trace:");
        for (StackTraceElement stackTraceElement : stackTraceElements) {
            callStackStringBuilder.append("\n");
            callStackStringBuilder.append(stackTraceElement);
        }
        return callStackStringBuilder.toString();
    }

    public static void logWithPrefix(Object prefix, String message) {
        String pref = prefix.toString();
        if (sIgnoredLogPrefixes.contains(pref)) {
            return;
        }

        // Output looks like "Sync > started".
        log(pref + " > " + message);
    }

    public static void logWithPrefix(Object prefix, String format, Object... formatArgs) {
        // The check runs before String.format, so ignored tags skip the formatting cost; the inner
        // overload checks again.
        if (sIgnoredLogPrefixes.contains(prefix.toString())) {
            return;
        }

        logWithPrefix(prefix, String.format(format, formatArgs));
    }

    public static void performanceLog(String message) {
        logWithPrefix(PERFORMANCE_LOG_TAG, message);
    }

    public static void performanceLog(String format, Object... formatArgs) {
        if (sIgnoredLogPrefixes.contains(PERFORMANCE_LOG_TAG)) {
            return;
        }

        logWithPrefix(PERFORMANCE_LOG_TAG, String.format(format, formatArgs));
    }

    public static void log(String format, Object... formatArgs) {
        log(String.format(format, formatArgs));
    }

    public static void log(StackTraceElement[] stackTraceElements) {
        log(getStackTraceString(stackTraceElements));
    }

    public static void log(Throwable exception) {
        // A null header means the record holds only the exception line and its stack trace.
        log(exception, null);
    }

    public static void logWithPrefix(String prefix, Throwable exception) {
        if (sIgnoredLogPrefixes.contains(prefix)) {
            return;
        }

        log(exception, prefix);
    }

    public static void logWithPrefix(String prefix, Throwable exception, String customHeader) {
        // Either an ignored prefix or an ignored header suppresses the record; with header
        // "Upload" the header line becomes "tag > Upload".
        if (sIgnoredLogPrefixes.contains(prefix) || sIgnoredLogPrefixes.contains(customHeader)) {
            return;
        }

        log(exception, TextUtils.isEmpty(customHeader) ? prefix : prefix + " > " + customHeader);
    }

    public static void log(Throwable exception, String customHeader) {
        // A null exception writes a placeholder line instead of throwing.
        if (exception == null) {
            log("Invalid log request!");
            return;
        }

        // Layout: an optional header line, the exception's toString line, then the stack trace
        // block.
        StringBuilder stringBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(customHeader)) {
            stringBuilder.append(customHeader).append("\n");
        }
        stringBuilder.append(exception).append("\n");

        StackTraceElement[] stackTrace = exception.getStackTrace();
        String stackTraceString = getStackTraceString(stackTrace);
        stringBuilder.append(stackTraceString);

        log(stringBuilder.toString());
    }

    /**
     * Logs a message
     *
     * @param msg message to log
     */
    public static synchronized void log(String msg) {
        // A null path makes the tree use the default dated file, add the caller trace and send a
        // breadcrumb.
        logToFile(null, msg);
    }

    /**
     * Logs the message to the dated log file without sending a Crashlytics breadcrumb
     *
     * @param msg message to log
     */
    public static synchronized void logToFileOnly(String msg) {
        // Targets the same dated file as the default logger, but as an explicit path, so the
        // record gets no breadcrumb or caller trace and the file is reopened for this one write.
        String filePath = getLogFileNameForDate(new Date());
        logToFile(filePath, msg);
    }

    public static void logToFile(String filePath, String msg) {
        // Locking on the tree makes setting the path, the Timber call and the reset one unit; the
        // tree's synchronized log uses the same monitor, and Java locks are reentrant.
        synchronized (sLoggingTree) {
            sLoggingTree.setFilePath(filePath);
            try {
                Timber.i(msg);
            } finally {
                // Safe to reset here because the tree copies filePath before deferring the write.
                sLoggingTree.setFilePath(null);
            }
        }
    }

    /**
     * Skips frames from LogManager, its nested classes and Timber to find the first outside
     * caller; if none is found, callerLevel stays 0. The depth is the remaining frames minus 10,
     * but never under 5. For 30 frames with the caller at 6 that gives max(14, 5) = 14 more
     * frames, with i running up to min(21, 30). The result reads "/ a (A.java:1) < b (B.java:2)
     * ...".
     */
    private static String getStacktraceLog(StackTraceElement[] stackTrace) {
        int callerLevel = 0;
        for (int i = 0; i < stackTrace.length; i++) {
            String className = stackTrace[i].getClassName();
            if (!className.startsWith(LogManager.class.getName()) && !className.startsWith("timber.log.")) {
                callerLevel = i;
                break;
            }
        }
        int systemCallsCount = 10;
        int loggedCallDepth = Math.max(stackTrace.length - callerLevel - systemCallsCount, 5);
        StringBuilder callStackStringBuilder = new StringBuilder("/ " + getCallerOfLevel(callerLevel, stackTrace));
        for (int i = callerLevel + 1; i < Math.min(callerLevel + 1 + loggedCallDepth, stackTrace.length); i++) {
            callStackStringBuilder.append(" < ");
            callStackStringBuilder.append(getCallerOfLevel(i, stackTrace));
        }
        return callStackStringBuilder.toString();
    }

    /**
     * Called from caller threads through logToFileOnly and from the writer thread, hence the lock
     * on the shared formatter.
     */
    private static String getLogFileNameForDate(Date date) {
        String nowStr;
        synchronized (sLogFileNameDateFormat) {
            nowStr = sLogFileNameDateFormat.format(date);
        }
        return sLogFilePath + nowStr + ".txt";
    }

    public static String getSimpleDescription(Object object) {
        if (object == null) {
            return "null";
        }
        // Produces "SimpleName@hexHash", or "null" for a null object.
        return String.format("%s@%s", object.getClass().getSimpleName(), Integer.toHexString(object.hashCode()));
    }

    /**
     * Extends DebugTree, so after the file write, super.log still sends the message to Logcat.
     */
    public static class AppLoggingTree extends Timber.DebugTree {
        /**
         * Set only inside logToFile's lock; null or empty selects the default dated file.
         */
        private String filePath = null;
        /**
         * Kept open between writes and used only on the writer thread, so it needs no lock.
         */
        private BufferedWriter defaultLogWriter;
        private String defaultLogFileName;

        @Override
        protected synchronized void log(final int priority, final String tag, final String message, final Throwable t) {
            // Copied now because logToFile resets the field as soon as this call returns.
            final String recordFilePath = filePath;
            final boolean isDefaultLogger = TextUtils.isEmpty(recordFilePath);

            // Capture the call site on the current (caller) thread so it is not inferred
            // from the looper thread stack when the write is deferred.
            final Throwable callSite = isDefaultLogger ? new Throwable() : null;
            // Taken at call time, so the entry shows when it was logged rather than when it was
            // written; it also picks the dated file.
            final Date timestamp = new Date();

            if (isDefaultLogger) {
                // The breadcrumb is sent even when the record is dropped below.
                sendBreadcrumbToFirebase(message);
            }

            // Drop new records if the queue is overloaded.
            if (sPendingLogRecords.get() >= MAX_PENDING_LOG_RECORDS) {
                // This method is synchronized, so only decrements can race between the check and
                // the increment; the count therefore never exceeds the limit.
                sDroppedLogRecords.incrementAndGet();
                return;
            }

            sPendingLogRecords.incrementAndGet();
            sLogWriterHandler.post(() -> {
                try {
                    writeRecord(priority, tag, message, t, recordFilePath, callSite, timestamp);
                } finally {
                    // Decrementing in finally frees the slot even if the write throws.
                    sPendingLogRecords.decrementAndGet();
                }
            });
        }

        private void writeRecord(final int priority, final String tag, final String message, final Throwable t,
                                 final String recordFilePath, final Throwable callSite, final Date timestamp) {
            // getAndSet reports each drop once; the notice goes to the default file with the
            // current record's timestamp.
            final int droppedRecords = sDroppedLogRecords.getAndSet(0);
            if (droppedRecords > 0) {
                String droppedMessage = "Dropped " + droppedRecords + " log lines under load";
                sendBreadcrumbToFirebase(droppedMessage);
                try {
                    writeToFile(droppedMessage, null, timestamp);
                } catch (Exception ignored) { }
            }

            Exception loggingException = null;
            String resultMessage = message;
            final boolean isDefaultLogger = TextUtils.isEmpty(recordFilePath);
            try {
                if (isDefaultLogger && callSite != null) {
                    final String callerTrace = getStacktraceLog(callSite.getStackTrace());
                    // Pads the message so the trace starts in column 101: a 40-character message
                    // gets 61 spaces, and anything 100 characters or longer gets one space.
                    final String margin = repeatString(Math.max(PAGE_WIDTH + 1 - message.length(), 1), " ");
                    resultMessage = message.concat(margin).concat(callerTrace);
                }

                writeToFile(resultMessage, recordFilePath, timestamp);
            } catch (Exception e) {
                // A failed write is printed and, for default records, reported, and Logcat still
                // receives the message below.
                e.printStackTrace();
                loggingException = e;
            }

            if (isDefaultLogger && loggingException != null) {
                reportLoggingFailureToFirebase(loggingException);
            }

            super.log(priority, tag, resultMessage, t);
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        /**
         * Each line reads "HH:mm:ss.SSS message"; an explicit path is opened in append mode,
         * written once and closed.
         */
        private void writeToFile(String message, String targetFilePath, Date timestamp) throws Exception {
            final String line = String.format("%s %s", sLogEntryDateFormat.format(timestamp), message);
            if (!TextUtils.isEmpty(targetFilePath)) {
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(targetFilePath, true))) {
                    writer.write(line);
                    writer.newLine();
                    writer.flush();
                }
                return;
            }

            final String fileName = LogManager.getLogFileNameForDate(timestamp);
            // Reopens when there is no writer, when the dated name changes after midnight, or when
            // the file was removed, so that a fresh file gets created.
            if (defaultLogWriter == null || !fileName.equals(defaultLogFileName) ||
                    !new File(fileName).exists()) {
                closeDefaultLogWriter();
                defaultLogWriter = new BufferedWriter(new FileWriter(fileName, true));
                defaultLogFileName = fileName;
            }

            try {
                defaultLogWriter.write(line);
                defaultLogWriter.newLine();
                defaultLogWriter.flush();
            } catch (Exception e) {
                // Drops the broken writer so the next record reopens the file.
                closeDefaultLogWriter();
                throw e;
            }
        }

        private void closeDefaultLogWriter() {
            if (defaultLogWriter == null) return;
            try {
                defaultLogWriter.close();
            } catch (Exception ignored) { }
            // Reset even when close fails, so the next write opens a new writer.
            defaultLogWriter = null;
            defaultLogFileName = null;
        }

        private void sendBreadcrumbToFirebase(String message) {
            try {
                // Exceptions are swallowed so Crashlytics problems never interrupt logging.
                FirebaseCrashlytics.getInstance().log(message);
            } catch (Exception ignored) {
            }
        }

        private void reportLoggingFailureToFirebase(Exception loggingException) {
            try {
                // Adds a breadcrumb with the message, then records the exception as a non-fatal.
                FirebaseCrashlytics.getInstance().log("E/TAG: " + loggingException.getMessage());
                FirebaseCrashlytics.getInstance().recordException(loggingException);
            } catch (Exception ignored) { }
        }
    }
}
