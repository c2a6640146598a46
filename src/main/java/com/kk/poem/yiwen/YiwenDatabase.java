/*
 * Gives lazy, read-only access to the translation database file kept in the "dict/" folder under
 * StoragePath.rootDir. getInstance creates the single instance and makes sure the folder exists.
 * The file is opened on the first query and its version is cached. Queries return empty defaults
 * when the file is missing or fails to open, and close resets the state so that the next query
 * reopens it.
 */
package com.kk.poem.yiwen;

import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.kk.poem.analytics.Analytics;
import com.kk.poem.data.DbErrorHandler;
import com.kk.poem.util.DebugUtils;
import com.kk.poem.util.StoragePath;

import java.io.File;

public class YiwenDatabase {

	/**
	 * Both flags open the file read-only.
	 */
	public static final int OPEN_READ_ONLY_FLAG = SQLiteDatabase.OPEN_READONLY;
	public static final int DEFAULT_OPEN_FLAG = SQLiteDatabase.OPEN_READONLY;
	private static final String DB_FILE_NAME = "guji_yiwen.db";
	private static YiwenDatabase instance = null;
	private SQLiteDatabase database;
	private boolean initialized;
	private int dbVersion;

	private YiwenDatabase() {

	}

	public static YiwenDatabase getInstance() {
		// The folder is created only when the instance is first made; later calls return the same
		// object.
		if (instance == null) {
			instance = new YiwenDatabase();
			String dictDir = instance.getDictDir();
			File file = new File(dictDir);
			if (!file.exists()) {
				file.mkdirs();
			}
		}

		return instance;
	}

	public String getDictDir() {
		return StoragePath.rootDir + "dict/";
	}

	public String getDbFileName() {
		return DB_FILE_NAME;
	}

	public boolean dbFileExists() {
		String filePath = getDictDir() + getDbFileName();
		File dbFile = new File(filePath);
		return dbFile.exists();
	}

	public void close() {
		// Clearing initialized makes the next query go through ensureOpen again.
		if (database != null) {
			database.close();
			database = null;
		}
		initialized = false;
	}

	public int getVersion() {
		// 0 is returned when the file cannot be opened.
		if (!ensureOpen()) {
			return 0;
		}
		return dbVersion;
	}

	public boolean needsInit() {
		// True only when the file exists but its stored version is below 1, for example a file
		// with version 0. A missing file is only logged and gives false.
		if (!dbFileExists()) {
			DebugUtils.log("YiwenDatabase is not Exist");
		} else if (YiwenDatabase.getInstance().getVersion() < 1) {
			return true;
		}

		return false;
	}


	public String getContentById(int childId) {
		if (!ensureOpen()) {
			// An empty string stands in for the text when the database cannot be opened.
			return "";
		}
		return yiwenPageTable.query(database, childId);
	}

	public yiwenTable.Entry getDetailById(int childId, long labelId) {
		if (!ensureOpen()) {
			// An empty Entry instead of null lets callers read its fields without a null check.
			return new yiwenTable.Entry();
		}
		return yiwenTable.query(database, childId, labelId);
	}

	// Opens the database file read-only on first use.
	private boolean ensureOpen() {
		
		// initialized is set only after a successful open, so a missing file or a failed open
		// leaves it false and the next call tries again.
		if (!initialized) {
			String filePath = getDictDir() + getDbFileName();
			File dbFile = new File(filePath);
			if (!dbFile.exists()) {
				return false;
			}
			try {
				// Up to API level 10 the three-argument overload is used; later levels pass a
				// DbErrorHandler through the overload that accepts an error handler.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
					database = SQLiteDatabase.openDatabase(filePath, null,
							OPEN_READ_ONLY_FLAG);
				} else {
					database = SQLiteDatabase.openDatabase(filePath, null,
							OPEN_READ_ONLY_FLAG, new DbErrorHandler());
				}
				dbVersion = database.getVersion();
			} catch (Exception e) {
				// The location comes from a new Throwable created here, so it reports this
				// method's file and line, not where the exception was thrown.
				StackTraceElement trace = new Throwable().getStackTrace()[0];
				Analytics.reportError(
						trace.getFileName() + ":" + trace.getLineNumber(),
						e.toString());

				return false;
			}

			initialized = true;
		}

		return true;
	}

}
