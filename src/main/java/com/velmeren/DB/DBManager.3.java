package com.velmeren.DB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.google.common.io.Files;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.FileHelper;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Adyen.AdyenManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DBManager extends com.velmeren.isskit.Helpers.ActivityManagerBase {
	private static Integer sConnectedCompanyId;
	/**
	 * Group 1 is the digit run after "_v". Because find() is anchored only at the end, entries
	 * inside folders match too, e.g. "export/iConnect_42_v5.db" gives 5.
	 */
	private static final Pattern DB_ENTRY_PATTERN = Pattern.compile("iConnect_\\d+_v(\\d+)\\.db$");

	private static void migrateAdyenDeviceType(DBCompany company) {
		if (company == null || company.getCreditCardProvider() != DBCompany.MerchantType.AdyenTerminal) {
			return;
		}
		// Any stored value other than "MOBILE_DEVICE", including an empty one, becomes
		// VERIFONE_P630.
		String currentDeviceType = Settings.getString("ADYEN_DEVICE_TYPE_KEY", "");
		AdyenManager.DeviceType newDeviceType = AdyenManager.DeviceType.VERIFONE_P630;
		if (currentDeviceType.equals("MOBILE_DEVICE")) {
			newDeviceType = AdyenManager.DeviceType.ADYEN_NYC1;
		}
		Settings.putString("ADYEN_DEVICE_TYPE_KEY", newDeviceType.name());
	}

	private static void migrateColumnValue(SQLiteDatabase db, String entityClassName, String columnName, String oldSuffix, String newSuffix, String matchFormat) {
		String updateQuery = null;
		try {
			// matchFormat must hold exactly one %s, which receives oldSuffix, e.g. "'%%%s'"
			// produces LIKE '%old'. REPLACE swaps every occurrence of oldSuffix in a matched
			// value, not only a trailing one.
			String replaceSql = String.format("REPLACE(%s, '%s', '%s') WHERE %s LIKE " + matchFormat, columnName, oldSuffix, newSuffix, columnName, oldSuffix);
			updateQuery = String.format("UPDATE %s SET %s = %s", entityClassName, columnName, replaceSql);
			db.execSQL(updateQuery);
		} catch (Exception e) {
			LogManager.log(e, String.format("Failed to migrate %s values of %s to DB version 288! Update query: [%s]", columnName, entityClassName, updateQuery));
		}
	}

	private static boolean columnExistsInDB(SQLiteDatabase db, Class<? extends Model> tableClass, String columnName) {
		Cursor cursor = db.rawQuery(String.format("PRAGMA table_info('%s')", tableClass.getSimpleName()), null);
		boolean result = false;

		int nameColumnIndex = cursor.getColumnIndex("name");

		while (cursor.moveToNext()) {
			if (cursor.getString(nameColumnIndex).equals(columnName)) {
				result = true;
				break;
			}
		}

		cursor.close();

		return result;
	}

	private static void addColumnToDBIfNotExist(SQLiteDatabase db, Class<? extends Model> tableClass, String columnName, String type) {
		// SQLite rejects adding a column that already exists, so this check lets the step run
		// again safely.
		if (columnExistsInDB(db, tableClass, columnName)) return;
		String query = String.format("ALTER TABLE '%s' ADD COLUMN '%s' %s", tableClass.getSimpleName(), columnName, type);
		db.execSQL(query);
	}

	private static void removeAllFromTable(SQLiteDatabase db, Class<? extends Model> tableClass) {
		try {
			db.execSQL(String.format("DELETE FROM %s", tableClass.getSimpleName()));
		} catch (Exception exception) {
			LogManager.log(exception);
		}
	}

	private static void backupCompanyDB(int companyId) {
		// Company id 0 is never backed up.
		if (companyId == 0) {
			return;
		}

		LogManager.log("Backing up DB for CID: %d...", companyId);

		String DBName = getDatabaseNameForCompanyId(companyId);

		File currentDBPath = getApplicationContext().getDatabasePath(DBName);

		String backupDBPath = getBackupDBPathForCompany(companyId);

		// A failed copy is only logged, and the false result is ignored.
		copyFile(currentDBPath, new File(backupDBPath));
	}

	private static boolean copyFile(File from, File to) {
		try {
			Files.copy(from, to);
			return true;
		} catch (IOException e) {
			LogManager.log("Failed to copy DB file at %s to %s, error: %s", from, to, e.getMessage());
		}
		return false;
	}

	private static String getDatabaseNameForCompanyId(int companyId) {
		// Locale.US keeps ASCII digits so the name still matches DB_ENTRY_PATTERN, e.g. company 42
		// with counter 3 gives iConnect_42_v3.db.
		return String.format(Locale.US, "iConnect_%d_v%d.db", companyId, getDbFileCounterForCompanyId(companyId));
	}

	private static void disconnectFromDB() {
		if (Cache.isInitialized()) {
			ActiveAndroid.dispose();
		}

		// This is cleared even when ActiveAndroid was never initialized.
		sConnectedCompanyId = null;
	}

	public static void createNewDbOnNextDbInitForCompanyId(int companyId) {
		LogManager.log("+++++++++++ DATABASE RESET for CID %d requested! +++++++++++", companyId);
		DeviceManager.recordAnalyticsEvent("db_reset");
		// Only the counter changes here. The next derived name points to a file that does not
		// exist yet, and the old file is not deleted.
		setDbFileCounterForCompanyId(companyId, getDbFileCounterForCompanyId(companyId) + 1);
	}

	/**
	 * Replaces the current database file with an imported one from SAF URI.
	 *
	 * @param context Application context for SQLite/File operations
	 * @param companyId Expected company ID for validation (import must match this)
	 * @param downloadedFileUri SAF Uri selected by the user (.zip)
	 * @throws IOException if import fails at any step (copy URI, extract ZIP, validate DB, replace file)
	 */
	public static void replaceCurrentDatabase(Context context, int companyId, Uri downloadedFileUri) throws IOException {
		if (Settings.isProduction()) {
			throw new IOException("Database import should not be called in the production environment!");
		}

		LogManager.log("+++++++++++ DATABASE IMPORT for CID %d started +++++++++++", companyId);

		File tempZipFile = new File(context.getCacheDir(), "import_db_temp.zip");
		File tempDbFile = new File(context.getCacheDir(), "import_db_temp.db");
		try {
			// 1. Copy SAF URI to cache
			FileHelper.copyUriToFile(context, downloadedFileUri, tempZipFile);

			// 2. Find best DB entry in ZIP (highest _vN suffix)
			String bestEntry = findBestDbEntryInZip(tempZipFile);
			if (bestEntry == null || TextUtils.isEmpty(bestEntry)) {
				throw new IOException(LocalizationManager.getString(R.string.import_database_no_db_found));
			}
			LogManager.log("DB Import: Selected entry from ZIP: %s", bestEntry);

			// 3. Extract selected entry as temp .db
			FileHelper.extractZipEntry(tempZipFile, bestEntry, tempDbFile);

			// 4. Validate imported DB and get version
			int importedDbVersion = validateImportedDatabase(tempDbFile, companyId);

			// 5. Increment counter for company
			int newCounter = getDbFileCounterForCompanyId(companyId) + 1;
			// The counter is raised before the file name is built because
			// getDatabaseNameForCompanyId reads it, so counter 2 becomes 3 and the copy goes to a
			// new file such as iConnect_42_v3.db, leaving the previous file in place.
			setDbFileCounterForCompanyId(companyId, newCounter);

			// 6. Copy validated temp .db to new counter file
			String newDbName = getDatabaseNameForCompanyId(companyId);
			File newDbPath = context.getDatabasePath(newDbName);
			FileHelper.copyFileTo(tempDbFile, newDbPath);

			// 7. Update company DB version tracking
			setCompanyDBCurrentVersion(companyId, importedDbVersion);

			LogManager.log("DB Import: Updated company DB version tracking to %d (file counter: %d)", importedDbVersion, newCounter);
		} finally {
			// 8. Cleanup temp files
			FileHelper.deleteSilent(tempDbFile, tempZipFile);
		}
	}

	/**
	 * Returns the name of the ZIP entry matching the DB file pattern with the highest _vN suffix,
	 * or null if none matches.
	 */
	private static String findBestDbEntryInZip(File zipFile) throws IOException {
		String bestEntryName = null;
		int highestVersion = -1;
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				String entryName = entry.getName();
				Matcher matcher = DB_ENTRY_PATTERN.matcher(entryName);
				if (matcher.find()) {
					String group = matcher.group(1);
					if (group != null) {
						// A digit run beyond int range throws NumberFormatException, which is not
						// an IOException.
						int version = Integer.parseInt(group);
						// Strictly greater, so on a tie the first entry in ZIP order wins. The
						// start value of -1 lets a v0 entry be chosen.
						if (version > highestVersion) {
							highestVersion = version;
							bestEntryName = entryName;
						}
					}
				}
				zis.closeEntry();
			}
		}
		return bestEntryName;
	}

	/**
	 * Validates imported database file by opening it with SQLite and verifying structure.
	 *
	 * @param dbFile Imported database file to validate
	 * @param expectedCompanyId Expected company ID in the database
	 * @throws IOException if validation fails (invalid DB, wrong company ID, version too new)
	 */
	private static int validateImportedDatabase(File dbFile, int expectedCompanyId) throws IOException {
		// Opened read-only, so validating does not alter the extracted file.
		try (SQLiteDatabase importDb = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY)) {
			try (Cursor tableCursor = importDb.rawQuery(
					"SELECT name FROM sqlite_master WHERE type='table' AND name='DBCompany'", null)) {
				if (tableCursor == null || tableCursor.getCount() <= 0) {
					throw new IOException("Invalid database file: missing DBCompany table");
				}
			}

			// Verify company ID matches the expected one
			try (Cursor companyCursor = importDb.rawQuery("SELECT id FROM DBCompany", null)) {
				if (companyCursor == null || !companyCursor.moveToFirst()) {
					throw new IOException(LocalizationManager.getString(
							R.string.import_database_company_mismatch,
							expectedCompanyId, "none"));
				}

				// Only the first DBCompany row is compared.
				int importedCompanyId = companyCursor.getInt(0);
				if (importedCompanyId != expectedCompanyId) {
					throw new IOException(LocalizationManager.getString(
							R.string.import_database_company_mismatch,
							expectedCompanyId, String.valueOf(importedCompanyId)));
				}
			}

			// Reject databases newer than the version this app migrates to
			int importedVersion = importDb.getVersion();
			int destinationVersion = getDBDestinationVersion();
			if (importedVersion > destinationVersion) {
				throw new IOException(LocalizationManager.getString(
						R.string.import_database_version_too_new,
						importedVersion, destinationVersion));
			}
			return importedVersion;
		} catch (SQLiteException e) {
			throw new IOException("Invalid or corrupted database file: " + e.getMessage(), e);
		}
	}

	/**
	 * Executes the given code block in a transaction
	 *
	 * @param code the code block to execute
	 */
	public static void runInTransaction(Runnable code) {
		ActiveAndroid.beginTransaction();
		try {
			// If code throws, the success mark is skipped and endTransaction rolls back, and then
			// the exception propagates.
			code.run();
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
	}
}
