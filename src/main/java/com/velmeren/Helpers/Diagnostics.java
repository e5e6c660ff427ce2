/*
 * Collects diagnostic material, zips it in the cache directory and uploads the archive through a
 * critical operation whose listener receives progress, completion and errors. The material is
 * database files, log files, a logcat dump or a free-text error report. Remote device operations
 * enter through executeDeviceOperationOnce, which uses a static in-progress list so that only one
 * operation of each type runs at a time, and which broadcasts the outcome.
 * performDiagnosticsOnDemand chains pending operations in a fixed order: database, then logs, then
 * logout requests, then upload of the operation records, and finally an optional forced-logout
 * broadcast. The class also prunes old logs and database files and marks orders and their child
 * rows as inserted with raw SQL.
 */
package com.velmeren.Helpers;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBDeviceInfo;
import com.velmeren.DB.Models.DBDeviceOperation;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.R;
import com.velmeren.UI.CriticalOperation.CriticalOperationDialog;
import com.velmeren.UI.RootPage.Info.Service.Operations.FileUploadingCriticalOperation;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Controls.OperationProgressIndicator;
import com.velmeren.UserSession;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.AssetManager;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.CryptographyManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.FileLogger;
import com.velmeren.isskit.Helpers.FractionalProgressCallback;
import com.velmeren.isskit.Helpers.ICException;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.StandardPutTask;
import com.velmeren.isskit.Webservice.WebTask;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All fields and methods are static, so the in-progress list and the date formatter are shared by
 * every caller in the process.
 */
public final class Diagnostics {

    /**
     * These regular expressions are passed to AssetManager.fileListInDir. The trailing ".+" needs
     * at least one character after the prefix.
     */
    private final static String ICR_LOG_PATTERN = "iCRLog_.+";
    private final static String PAX_SDK_LOGS_PATTERN = "POSLog.+";
    private final static String CC_LOGS_PATTERN = "iCR_.+";
    /**
     * Appended to a log's full name when it is compressed in place. deleteLogsOfPattern also uses
     * it to recognise logs that are already compressed.
     */
    private final static String COMPRESSED_FILE_SUFFIX = ".zip";
    /**
     * Used in two ways: as the number of highest-counter database files that sendDatabase
     * archives, and as the counter distance at which deleteOldDatabaseFiles removes a database
     * file.
     */
    private final static int DB_BACKUPS_LIMIT = 3;

	/**
	 * Applied to each of the three log patterns separately, so a default log upload can hold up to
	 * 45 files.
	 */
	public final static int DEFAULT_LOGS_COUNT_TO_SEND = 15;

	/**
	 * Broadcast action names used by sendBroadcast. The constants that follow are the extra keys
	 * and the progress value sent with completion.
	 */
	public static final String DEVICE_OPERATION_COMPLETED = "DEVICE_OPERATION_COMPLETED";
	public static final String DEVICE_OPERATION_PROGRESS_CHANGED = "DEVICE_OPERATION_PROGRESS_CHANGED";
	public static final String DEVICE_OPERATION_FAILED = "DEVICE_OPERATION_FAILED";
	public static final String DEVICE_OPERATION_EXCEPTION = "DEVICE_OPERATION_EXCEPTION";
	public static final String DEVICE_OPERATION_TASK = "DEVICE_OPERATION_TASK";
	public static final String DEVICE_OPERATION_TYPE = "DEVICE_OPERATION_TYPE";
	public static final String DEVICE_OPERATION_PROGRESS = "DEVICE_OPERATION_PROGRESS";
	/**
	 * Sent as the progress extra of the completion broadcast, in place of a percentage reported by
	 * the upload.
	 */
	public static final int OPERATION_COMPLETED_VALUE = 104;

    /**
     * Minute resolution means two archives made in the same minute with the same suffix get the
     * same name.
     */
    private static SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.US);

	/**
	 * Holds the types of operations that are running now. executeDeviceOperationOnce adds a type,
	 * and the error and completion paths remove it.
	 */
	private static List<DBDeviceOperation.OperationType> sDeviceOperationsInProgressList = new ArrayList<>();

    /**
     * Lists the database files in the folder of the current database that belong to the active
     * company, ordered by version counter. Customer-display and kitchen-display configurations use
     * company id 0. A limit of zero or less returns the whole sorted list, which
     * deleteOldDatabaseFiles relies on. A positive limit keeps only the last files, which have the
     * highest counters.
     */
    private static List<File> findLastDbFiles(final int fileCountLimit) {
        final File currentDbFile = new File(DBManager.getCurrentDbPath());
        final String dbDir = currentDbFile.getParent();
        final boolean isCustomerOrKitchenDisplay = Settings.isCustomerDisplayAppConfig() || Settings.isAppConfig("kitchenDisplay");
        final int companyId = isCustomerOrKitchenDisplay ? 0 : UserSession.getInstance().getCurrentCompanyId();
        final String regExPattern = String.format(Locale.US, "iConnect_%d.+db", companyId);
        final List<File> fileList = AssetManager.fileListInDir(dbDir, regExPattern, false);
        // Ordering is by version counter, and the "last" files are taken from the end of that order.
        Collections.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Compares counters as numbers, so "_v2.db" sorts before "_v10.db"; a plain name
                // sort would reverse them. Files whose name has no counter get -1 and sort first,
                // and ties fall back to path order.
                int byCounter = Integer.compare(dbFileCounter(a), dbFileCounter(b));
                return byCounter != 0 ? byCounter : a.compareTo(b);
            }
        });

        if (fileCountLimit > 0) {
            return ListHelper.getSafeLastElementsOfList(fileList, fileCountLimit);
        }

        return fileList;
    }

    /**
     * Takes the first "_v<digits>.db" in the name and returns those digits as an int. If there is
     * no match the result is -1.
     */
    private static int dbFileCounter(File file) {
        Matcher matcher = Pattern.compile("_v(\\d+)\\.db").matcher(file.getName());
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
    }

    /**
     * Close failures are logged and not rethrown, so a cleanup in a finally block cannot hide the
     * method's result.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                LogManager.log(e);
            }
        }
    }

    /**
     * The sort is lexicographic by path. The "last" files are the greatest names, which are the
     * newest only when names sort in time order.
     */
    private static List<File> findLastLogFiles(final String regExPattern, final int filesCount) {
        List<File> fileList = getLogFiles(regExPattern);
        Collections.sort(fileList);
        return ListHelper.getSafeLastElementsOfList(fileList, filesCount);
    }

    private static List<File> getLogFiles(final String regExPattern) {
        final String logsDir = FileLogger.getLogsDir();
        return AssetManager.fileListInDir(logsDir, regExPattern, false);
    }

	/**
	 * Starts a remote-requested operation unless one of the same type is already listed as
	 * running. A duplicate gets a toast and an immediate callback error. Otherwise the type is
	 * listed and a listener is built that clears the entry, reports to the callback and broadcasts
	 * the outcome. The switch then starts the database or log upload, and any other type is
	 * rejected through the callback.
	 */
	public static void executeDeviceOperationOnce(final DBDeviceOperation deviceOperation, final Callback<DBDeviceOperation> callback) {
		LogManager.log("Request to execute device operation %s", deviceOperation);

		final DBDeviceOperation.OperationType operationType = deviceOperation.getOperationType();
		// Only one operation of each type runs at a time. The type stays listed until it is
		// removed on completion or error.
		if (sDeviceOperationsInProgressList.contains(operationType)) {
			ICAlertDialog.toastMessage(LocalizationManager.getString(R.string.device_operation_is_already_running, operationType));
			LogManager.log("Device operation %s is already executing", operationType);
			callback.onError(new Exception("The operation is currently executing"));
		} else {
			sDeviceOperationsInProgressList.add(operationType);
			LogManager.log("Device operation %s queued to execute", deviceOperation);

			CriticalOperationDialog.CriticalOperation.Listener operationListener = new CriticalOperationDialog.CriticalOperation.Listener() {
				@Override
				public void onStart(CriticalOperationDialog.CriticalOperation criticalOperation) { }

				@Override
				public void onError(WebTask task, Exception ex) {
					// Clears the running entry first, so the same type can be requested again from
					// inside the error callback. The message is stored under the type's status key
					// for OperationProgressIndicator.
					sDeviceOperationsInProgressList.remove(deviceOperation.getOperationType());
					LogManager.log("Device operation %s %s", deviceOperation, LocalizationManager.getString(R.string.sync_task_failed));
					callback.onError(ex);
					Settings.putString(OperationProgressIndicator.getStatusKey(deviceOperation.getOperationType()), ex.getMessage());
					sendBroadcast(DEVICE_OPERATION_FAILED, deviceOperation, task, ex);
				}

				@Override
				public void onComplete(CriticalOperationDialog.CriticalOperation criticalOperation) {
					// The entry is removed and the callback succeeds before the completion
					// broadcast goes out.
					handleOperationEnd(deviceOperation,
							LocalizationManager.getString(R.string.completed),
							callback);
					sendBroadcast(DEVICE_OPERATION_COMPLETED, deviceOperation, OPERATION_COMPLETED_VALUE);
				}

				@Override
				public void onProgressChanged(CriticalOperationDialog.CriticalOperation criticalOperation, int value) {
					sendBroadcast(DEVICE_OPERATION_PROGRESS_CHANGED, deviceOperation, value);
				}
			};
			switch (deviceOperation.getOperationType()) {
				case SendDatabase:
					sendDatabase(operationListener);
					break;
				case SendLogs:
					// If decryption fails, the text is empty, or parsing fails, the default of 15
					// is kept and the exception is only logged. For example, data that decrypts to
					// "5" sends the 5 last files of each log pattern.
					int filesToSend = DEFAULT_LOGS_COUNT_TO_SEND;
					try {
						String logsCountData = CryptographyManager.aes256DecryptFromBase64(
								deviceOperation.operationData,
								"YOUR_AES256_KEY_HERE");

						if (logsCountData != null && !TextUtils.isEmpty(logsCountData)) {
							filesToSend = Integer.parseInt(logsCountData);
						}
					} catch (Exception e) {
						LogManager.log(e);
					}
					sendLogs(filesToSend, operationListener);
					break;
				default:
					callback.onError(new Exception("The operation is not supported for queueing"));
			}
		}
	}

	/**
	 * Shared end step for success. It frees the operation type, logs the status text and passes
	 * the operation to the callback.
	 */
	private static void handleOperationEnd(final DBDeviceOperation deviceOperation, final String statusMessage, final Callback<DBDeviceOperation> callback) {
		sDeviceOperationsInProgressList.remove(deviceOperation.getOperationType());
		LogManager.log("Device operation %s %s", deviceOperation, statusMessage);
		callback.onSuccess(deviceOperation);
	}

	/**
	 * Extras are put into the intent by their runtime type: a WebTask, an Exception or an Integer
	 * progress value. Other objects are ignored, and a later extra of the same kind overwrites an
	 * earlier one. The operation type is always attached.
	 */
	private static void sendBroadcast(String action, DBDeviceOperation deviceOperation, Object... extras) {
		Intent intent = new Intent(action);
		intent.putExtra(DEVICE_OPERATION_TYPE, deviceOperation.getOperationType());
		for (Object item: extras) {
			if (item instanceof WebTask) {
				intent.putExtra(DEVICE_OPERATION_TASK, (WebTask) item);
			} else if (item instanceof Exception) {
				intent.putExtra(DEVICE_OPERATION_EXCEPTION, (Exception) item);
			} else if (item instanceof Integer) {
				intent.putExtra(DEVICE_OPERATION_PROGRESS, ((Integer) item).intValue());
			}
		}
		BroadcastManager.sendBroadcast(intent);
	}

    /**
     * Builds a file name from the company id, device id, system name, current minute and the
     * suffix. For example, company 12 with suffix "logs" gives
     * "cid_12_<device>_<system>_<yyyy-MM-dd-HH-mm>_logs".
     */
    public static String getFileName(final String suffix) {
        return String.format(
                Locale.US,
                "cid_%d_%s_%s_%s_%s",
                UserSession.getInstance().getCurrentCompanyId(),
                ICDevice.getDeviceId(),
                ICDevice.getSystemName(true),
                sDateFormat.format(new Date()),
                suffix);
    }

	public static String getZipFileName(final String suffix) {
		return String.format(
				Locale.US,
				"%s.zip",
				getFileName(suffix));
	}

    /**
     * Zips up to DB_BACKUPS_LIMIT database files into the cache folder in the background, then
     * uploads the archive. A zip failure shows a toast and is reported to the listener. The task
     * argument is null because no upload task exists yet.
     */
    public static void sendDatabase(CriticalOperationDialog.CriticalOperation.Listener listener) {

        final String zipFilePath = String.format(
                "%s/%s",
                AssetManager.getCacheDir(),
                getZipFileName("databases"));

        List<File> resultFileList = findLastDbFiles(DB_BACKUPS_LIMIT);

        AssetManager.zipFilesToArchiveAsync(resultFileList, zipFilePath,
        		new Callback() {
					@Override
					public void onSuccess(Object o) {
						sendFile(zipFilePath, listener);
					}

					@Override
					public void onError(Exception e) {
						if (e != null) {
							ICAlertDialog.toastError("Failed to zip databases: " + e.getMessage());
						}
						if (listener != null) {
                            listener.onError(null, e);
                        }
					}
        		});
    }

    public static void sendLogs(final CriticalOperationDialog.CriticalOperation.Listener listener) {
        sendLogs(DEFAULT_LOGS_COUNT_TO_SEND, listener);
    }

    /**
     * Device info, keyboards, settings and threads are written to the log before the file list is
     * taken, so these entries can be included in the logs that are archived. The archive then
     * holds up to numOfLastFiles of the last files for each of the three patterns, and it is
     * uploaded when zipping succeeds.
     */
    public static void sendLogs(int numOfLastFiles, CriticalOperationDialog.CriticalOperation.Listener listener) {
        // Log device info to the log file before uploading
        DBDeviceInfo.logDeviceInfo();

		// Log connected keyboards for debug purposes
		ICDevice.logConnectedKeyboards();

		// Log current settings for debug purposes
		Settings.logAll();

		// Log running threads for debug purposes
		logThreads();

		final String zipFilePath = String.format(
                "%s/%s",
                AssetManager.getCacheDir(),
                getZipFileName("logs"));

        List<File> resultFileList = getLogsFileList(numOfLastFiles);

        AssetManager.zipFilesToArchiveAsync(resultFileList, zipFilePath,
        		new Callback() {
					@Override
					public void onSuccess(Object o) {
						sendFile(zipFilePath, listener);
					}

					@Override
					public void onError(Exception e) {
						if (e != null) {
							ICAlertDialog.toastError("Failed to zip logs: " + e.getMessage());
						}

						if (listener != null) {
							listener.onError(null, e);
                        }
					}
        		});
    }

    /**
     * Each pattern contributes its own last numOfLastFiles files, so the list can hold up to three
     * times that count, in the order card, payment-SDK, application.
     */
    public static List<File> getLogsFileList(int numOfLastFiles) {
        List<File> resultFileList = new ArrayList<>();
        resultFileList.addAll(findLastLogFiles(CC_LOGS_PATTERN, numOfLastFiles));
        resultFileList.addAll(findLastLogFiles(PAX_SDK_LOGS_PATTERN, numOfLastFiles));
        resultFileList.addAll(findLastLogFiles(ICR_LOG_PATTERN, numOfLastFiles));
        return resultFileList;
    }

	/**
	 * Writes one log line, with state and name, for each thread that is alive when the snapshot is
	 * taken.
	 */
	private static void logThreads() {
		Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
		for (Thread thread: threadSet) {
			LogManager.log("Thread: [%s]\t%s", thread.getState(), thread.getName());
		}
	}

    /**
     * Writes the title to a text file and adds the last log of each pattern. It zips them next to
     * the report and uploads the archive. If the report file cannot be written, the method only
     * shows a toast and returns, and the listener is never called.
     */
    public static void sendErrorReport(String title, final CriticalOperationDialog.CriticalOperation.Listener listener) {
		final File errorReportFile = createErrorReportFile(title);
        if (errorReportFile == null) {
            ICAlertDialog.toastError("Failed to create error report file");
            return;
        }

		ICProgressDialog.show(R.string.sending, R.string.please_wait);

        List<File> resultFileList = getLogsFileList(1);
        resultFileList.add(errorReportFile);

		// Removes the last extension and adds ".zip". For example, "..._error.txt" becomes
		// "..._error.zip".
		final String zipFilePath = errorReportFile.getPath().replaceFirst("[.][^.]+$", "") + COMPRESSED_FILE_SUFFIX;
        AssetManager.zipFilesToArchiveAsync(resultFileList, zipFilePath,
        		new Callback() {
					@Override
					public void onSuccess(Object o) {
						sendFile(zipFilePath, listener);
					}

					@Override
					public void onError(Exception e) {
						// A zip failure is shown as a toast and passed to the listener.
						if (e != null) {
							ICAlertDialog.toastError("Failed to zip logs: " + e.getMessage());
						}
						if (listener != null) {
							listener.onError(null, e);
						}
					}
        		});
    }

    /**
     * Writes the title to a cache file named by getFileName. It returns null on any IOException,
     * which sendErrorReport checks for.
     */
    private static File createErrorReportFile(String title) {

		FileWriter writer = null;

        File errorReportFile = null;
        try {
            errorReportFile = new File(String.format(
                    "%s/%s",
                    AssetManager.getCacheDir(),
                    getFileName("error.txt")));
            writer = new FileWriter(errorReportFile);
            writer.write(title);
            writer.flush();
            writer.close();
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        finally {
            closeQuietly(writer);
        }
        return errorReportFile;
    }

    /**
     * Runs the three patterns one after another, each with the same callback wrapped in a
     * FractionalProgressCallback over the ranges 0–60, 60–80 and 80–100.
     */
    public static void deleteLogs(Date beforeDate, Callback callback) {
        deleteLogsOfPattern(ICR_LOG_PATTERN, beforeDate, new FractionalProgressCallback(0, 60, callback));
        deleteLogsOfPattern(CC_LOGS_PATTERN, beforeDate, new FractionalProgressCallback(60, 80, callback));
        deleteLogsOfPattern(PAX_SDK_LOGS_PATTERN, beforeDate, new FractionalProgressCallback(80, 100, callback));
    }

    /**
     * Files modified today are never touched. A file whose day is after beforeDate is kept: if it
     * is not yet compressed it is zipped and the original deleted. A file on or before beforeDate
     * is deleted whether compressed or not. For example, with beforeDate 7 days ago, a 3-day-old
     * log becomes a zip and a 10-day-old zip is removed.
     */
    private static void deleteLogsOfPattern(String logPattern, final Date beforeDate, Callback callback) {
        LogManager.log("Deleting old log files before: %s", beforeDate);

        List<File> fileList = getLogFiles(logPattern);
        Date todayDate = DateUtil.beginningOfDay(DateUtil.now());

        Integer fileProcessedCount = 0;

        for (final File nextFile: fileList) {

            Date lastModified = DateUtil.beginningOfDay(new Date(nextFile.lastModified()));

            try {
                // Skip logs processing for files that were modified or created today
                if (lastModified.equals(todayDate)) {
                    continue;
                }

                boolean shouldKeep = lastModified.after(beforeDate);
                boolean alreadyCompressed = nextFile.toString().endsWith(COMPRESSED_FILE_SUFFIX);

                if (shouldKeep && !alreadyCompressed) {
                    LogManager.log("Compressing log file: %s", nextFile);
                    String zipFileName = nextFile + COMPRESSED_FILE_SUFFIX;
                    AssetManager.zipFilesToArchive(Arrays.asList(nextFile), zipFileName);
                    File zipFile = new File(zipFileName);
                    // The zip takes the original's modification time, so later runs judge its age
                    // by the log's date and not by the compression date.
                    zipFile.setLastModified(nextFile.lastModified());
                }

                if (!shouldKeep || !alreadyCompressed) {
                    LogManager.log("Deleting log file: %s", nextFile);
                    nextFile.delete();
                }

                if (callback != null) {
                    // Progress is computed before the counter goes up. With 4 files the reports
                    // are 0, 25, 50 and 75, and the final onSuccess marks the end. Skipped and
                    // failed files send no progress report. An empty list reports only success.
                    Float progress = (float) fileProcessedCount / fileList.size() * 100;
                    callback.onProgress(progress.intValue());
                }

                fileProcessedCount++;
            } catch (Exception e) {
                ICException error = new ICException("Processing log file failed: " + e.getMessage(), e);
                LogManager.log(error.getMessage());
                if (callback != null) {
                    callback.onError(error);
                }
            }
        }

        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * Compares each database file's counter with the current counter of the active company and
     * deletes files at least DB_BACKUPS_LIMIT versions behind, together with their satellite
     * files. For example, with current counter 7, counters 4 and lower are deleted and 5, 6 and 7
     * stay. Counters above the current one give a negative distance and are kept.
     */
    public static void deleteOldDatabaseFiles() {
        List<File> fileList = findLastDbFiles(0);
        int currentCompanyId = (Settings.isCustomerDisplayAppConfig() || Settings.isAppConfig("kitchenDisplay")) ? 0 : UserSession.getInstance().getCurrentCompanyId();
        int currentDbCounter = DBManager.getDbFileCounterForCompanyId(currentCompanyId);

        String regExPattern = "iConnect_\\d+_v(\\d+).db";
        Pattern pattern = Pattern.compile(regExPattern);
        for (final File nextFile: fileList) {
            // The pattern is searched in the full path, and its captured group is the counter that
            // is compared.
            Matcher matcher = pattern.matcher(nextFile.toString());
            while (matcher.find()) {
                try {
                    String dbCounterString = matcher.group(1);
                    Integer nextDbCounter = Integer.valueOf(dbCounterString);
                    int backupsCount = currentDbCounter - nextDbCounter;
                    if (backupsCount >= DB_BACKUPS_LIMIT) {
                        LogManager.log("Deleting old db file: %s", nextFile);
                        nextFile.delete();

                        // Delete satellite files of this DB file (if they exist)
                        // iConnectXXX.db-journal       -- journal
                        // iConnectXXX.db-wal           -- Write-Ahead Logging file
                        // iConnectXXX.db-shm           -- shared-memory file
                        List<String> satelliteFileSuffixes = Arrays.asList("-journal", "-wal", "-shm", "_backup");
                        for (String nextSatelliteSuffix: satelliteFileSuffixes) {
                            String satelliteFileName = nextFile.getName() + nextSatelliteSuffix;
                            File satelliteFile = new File(nextFile.getParent(), satelliteFileName);
                            if (satelliteFile.exists()) {
                                LogManager.log("Deleting old db file: %s", satelliteFile);
                                satelliteFile.delete();
                            }
                        }
                    }
                } catch (Exception e) {
                    LogManager.log("Deleting old db file failed: %s", e.getMessage());
                }
            }
        }
    }

	/**
	 * Wraps the archive path and the web service upload URL in an upload operation, attaches the
	 * caller's listener so upload progress, completion and errors reach it, and starts it.
	 */
	private static void sendFile(String zipFilePath, CriticalOperationDialog.CriticalOperation.Listener listener) {
        File db = new File(zipFilePath);
        LogManager.log("Starting file upload: %s", db.getName());
        CriticalOperationDialog.CriticalOperation mSendFileOperation = new FileUploadingCriticalOperation(
                db.getPath(),
                        Webservice.getInstance().getUploadFileUrl());

		mSendFileOperation.setListener(listener);
		mSendFileOperation.execute(null);
    }

    /**
     * Dumps the logcat buffer, keeps the lines that contain this process id and writes them to a
     * cache file named by company and day. An existing file for the day is deleted first, so it is
     * replaced. The file is returned even after an IOException, when it may be missing or partial.
     */
    public static File extractLogToFile(Context context) {
        Date datum = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        final String fullName = String.format(Locale.US, "cid_%d_%s_appLog.log",
                UserSession.getInstance().getCurrentCompanyId(), df.format(datum));
        File file = new File(context.getCacheDir(), fullName);
        FileWriter out = null;
        BufferedReader reader = null;
        Process mLogprocess = null;

        if(file.exists())
            file.delete();

        int pid = android.os.Process.myPid();
        try{
            // "-d" makes logcat print the current buffer and exit, so readLine reaches end of
            // stream.
            String command = "logcat -d -v threadtime *:V";
            mLogprocess = Runtime.getRuntime().exec(command);
            reader = new BufferedReader(new InputStreamReader(mLogprocess.getInputStream()));
            StringBuilder result = new StringBuilder();
            String currentLine;

            while ((currentLine = reader.readLine()) != null) {
                // This is a plain substring test, so a line qualifies whenever these digits appear
                // anywhere in it.
                if (currentLine.contains(String.valueOf(pid))) {
                        result.append(currentLine);
                        result.append("\n");
                }
            }
            out = new FileWriter(file);
            out.write(result.toString());
            out.close();
        }catch(IOException e){
            ICAlertDialog.toastError(e.toString());
        } finally {
            closeQuietly(reader);
            closeQuietly(out);
            if (mLogprocess != null) {
                mLogprocess.destroy();
            }
        }
        return file;
    }

    /**
     * Finds child rows with no server id whose parent order has one, using a left join per child
     * class. It collects the distinct order mobile ids in a set, so each order is updated once
     * however many children match.
     */
    public static void markPartiallySyncedOrdersWithChildrenAsInserted() {
        HashSet<Long> orderMobileIds = new HashSet<>();

        List<Class<? extends OrderChildObject>> orderChildClasses = DBOrder.getChildClasses();

        for (Class<? extends OrderChildObject> orderChildClass: orderChildClasses) {
            String childClassName = orderChildClass.getSimpleName();

            List<OrderChildObject> unsyncedChildren = new Select()
                    .from(orderChildClass)
                    .leftJoin(DBOrder.class).on(String.format("%s.orderMobileId = DBOrder.mobileId", childClassName))
                    .where(String.format("%s.id is null and DBOrder.id is not null", childClassName))
                    .execute();

            for (OrderChildObject child: unsyncedChildren) {
                orderMobileIds.add(child.getOrderMobileId());
            }
        }

        for (Long orderMobileId: orderMobileIds) {
            markOrderWithChildrenAsInserted(orderMobileId);
        }
    }

    /**
     * Sets isInserted on the order and on every child table. Children are selected through a
     * subquery with the same filter, so children of an order with lastPutOnHoldDate set stay
     * unchanged like the order. A null id is formatted as "null", and "= null" matches no rows.
     */
    public static void markOrderWithChildrenAsInserted(Long orderMobileId) {
        String orderFilterClause = String.format(Locale.US, "lastPutOnHoldDate is null and mobileId = %d", orderMobileId);
        String parentOrdersClause = String.format(Locale.US, "(select mobileId from DBOrder where %s)", orderFilterClause);
        ActiveAndroid.execSQL("update DBOrder set isInserted = 1 where " + orderFilterClause);

        List<Class<? extends OrderChildObject>> orderChildClasses = DBOrder.getChildClasses();

        for (Class<? extends OrderChildObject> orderChildClass : orderChildClasses) {
            String sql = String.format(Locale.US, "update %s set isInserted = 1 where orderMobileId IN %s",
                    orderChildClass.getSimpleName(), parentOrdersClause);
            ActiveAndroid.execSQL(sql);
        }
    }

    public static void markOrderWithChildrenAsInserted(DBOrder order) {
        markOrderWithChildrenAsInserted(order.mobileId);
    }

    /**
     * Processes data operations first, then runs only the first pending database request. Success
     * or failure of that request both lead to the log step, and the caller's callback is reached
     * only through sendLogsOnDemand's success.
     */
    public static void performDiagnosticsOnDemand(final Callback<Object> callback) {
        DBDeviceOperation.processDataOperations();

        // Firstly sending the DB (if any requests are in place)
        List<DBDeviceOperation> sendDatabaseOperations = DBDeviceOperation.getPendingOperations(DBDeviceOperation.OperationType.SendDatabase);
        if (sendDatabaseOperations.size() > 0) {
            DBDeviceOperation.ExecOnceOperationCallback executionCallback = new DBDeviceOperation.ExecOnceOperationCallback() {
                @Override
                public void onSuccess(DBDeviceOperation data) {
                    super.onSuccess(data);
                    onComplete();
                }

                @Override
                public void onError(Exception e) {
                    super.onError(e);
                    onComplete();
                }

                void onComplete() {
                    sendLogsOnDemand(new Callback<Object>() {
                        @Override
                        public void onSuccess(Object data) {
                            callback.onSuccess(data);
                        }
                    });
                }
            };
            Diagnostics.executeDeviceOperationOnce(sendDatabaseOperations.get(0), executionCallback);
        }
        else {
            sendLogsOnDemand(new Callback<Object>() {
                @Override
                public void onSuccess(Object data) {
                    callback.onSuccess(data);
                }
            });
        }
    }

    /**
     * Runs the first pending log request if there is one. In every path the caller is told of
     * success before logout handling and the operation upload start.
     */
    private static void sendLogsOnDemand(final Callback<Object> callback) {
        // Sending the logs (if any requests are in place)
        List<DBDeviceOperation> sendLogsOperations = DBDeviceOperation.getPendingOperations(DBDeviceOperation.OperationType.SendLogs);
        if (sendLogsOperations.size() > 0) {
            DBDeviceOperation.ExecOnceOperationCallback executionCallback = new DBDeviceOperation.ExecOnceOperationCallback() {
                @Override
                public void onSuccess(DBDeviceOperation data) {
                    super.onSuccess(data);
                    onComplete();
                }

                @Override
                public void onError(Exception e) {
                    super.onError(e);
                    onComplete();
                }

                void onComplete() {
                    callback.onSuccess(null);
                    Diagnostics.logOutOnDemand();
                }
            };
            Diagnostics.executeDeviceOperationOnce(sendLogsOperations.get(0), executionCallback);
        }
        else {
            callback.onSuccess(null);
            Diagnostics.logOutOnDemand();
        }

    }

    /**
     * A logout operation without an employee, with an unknown employee, or for the current user is
     * completed and triggers logout. Any other logout operation records an error. Every operation
     * is marked updated and saved so the upload includes it, and the upload runs even when there
     * are no logout operations.
     */
    private static void logOutOnDemand() {
        // Logging out (if any requests are in place)
        List<DBDeviceOperation> logoutOperations = DBDeviceOperation.getPendingOperations(DBDeviceOperation.OperationType.LogOut);
        boolean shouldLogout = false;
        if (logoutOperations.size() > 0) {
            for (DBDeviceOperation operation: logoutOperations) {
                DBEmployee employee = operation.employeeId != null ? SyncableEntity.findById(DBEmployee.class, operation.employeeId) : null;
                if (employee == null || employee.id.equals(UserSession.getInstance().getCurrentUserId())) {
                    shouldLogout = true;
                    operation.isCompleted = true;
                }
                else {
                    operation.recordExecutionError(new Exception("Target user not logged in"));
                }
                operation.markAsUpdated();
                operation.saveWithRelations();
            }
        }

        uploadDeviceOperations(shouldLogout);
    }

    /**
     * Uploads device operations with a PUT to "common/device/operations". Both finish and error
     * lead to the logout request, so a failed upload does not stop a requested logout.
     */
    private static void uploadDeviceOperations(final boolean logoutOnceDone) {
        // Sending operations
        StandardPutTask syncTask = new StandardPutTask("common/device/operations", DBDeviceOperation.class) {

            @Override
            protected void notifyListenerOfFinish() {
                onComplete();
            }

            @Override
            protected void notifyListenerOfError(Exception error) {
                onComplete();
            }

            void onComplete() {
                if (logoutOnceDone) {
                    Diagnostics.requestLogout();
                }
            }
        };

        syncTask.execute();
    }

    /**
     * Asks for a forced logout by broadcast, with the flag that says the user should not be
     * notified.
     */
    private static void requestLogout() {
        Intent forceLogoutIntent = new Intent("FORCE_LOGOUT_REQUESTED");
        forceLogoutIntent.putExtra("EXTRA_FORCE_LOGOUT_NOTIFY_USER", false);
        BroadcastManager.sendBroadcast(forceLogoutIntent);
    }
}
