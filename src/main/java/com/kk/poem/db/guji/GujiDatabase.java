package com.kk.poem.db.guji;

import android.database.sqlite.SQLiteDatabase;

import com.kk.poem.analytics.Analytics;
import com.kk.poem.api.db.Books;
import com.kk.poem.data.DbErrorHandler;
import com.kk.poem.data.poem.PoemTable;
import com.kk.poem.data.poem.PoemTable.BookChapter;
import com.kk.poem.util.StoragePath;

import java.io.File;
import java.util.List;

/**
 * Holds one shared read-only handle on guji.db, the book's chapters and the poems, which is opened
 * on first use and can be closed and reopened. The queries give null while the file is missing or
 * cannot be opened.
 */
public class GujiDatabase {

	private static final String DB_FILE_NAME = "guji.db";
	private static GujiDatabase instance = null;
	private SQLiteDatabase database;
	private boolean initialized;
	private int dbVersion;

	private GujiDatabase() {

	}

	/**
	 * The first call also creates the dict directory if it is missing, so the database can be
	 * copied into it.
	 */
	public static GujiDatabase getInstance() {
		if (instance == null) {
			instance = new GujiDatabase();
			File file = new File(instance.getDictDir());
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
		return new File(getDictDir() + getDbFileName()).exists();
	}

	public synchronized void close() {
		if (database != null) {
			database.close();
			database = null;
		}
		initialized = false;
	}

	/**
	 * Returns 0 when the file is missing or cannot be opened.
	 */
	public int getVersion() {
		if (!ensureOpen()) {
			return 0;
		}
		return dbVersion;
	}

	public BookChapter getPoemById(int id, long mask) {
		if (!ensureOpen()) {
			return null;
		}
		return PoemTable.queryById(database, id, mask);
	}

	public List<BookChapter> queryPoems(String dynasty, String author, String category,
			String type, String tag, String limit, String stage, long mask, String orderBy,
			String condition) {
		if (!ensureOpen()) {
			return null;
		}
		return PoemTable.query(database, dynasty, author, category, type, tag, limit, stage, mask,
				orderBy, condition);
	}

	/**
	 * The bucket of the poems whose title or author starts with the pinyin initial headIndex.
	 */
	public Books.Book_Item findBook(int headIndex, long mask) {
		if (!ensureOpen()) {
			return null;
		}
		return PoemTable.findBook(database, headIndex, mask);
	}

	public List<BookChapter> queryChapters(int key, long mask) {
		if (!ensureOpen()) {
			return null;
		}
		return PoemTable.queryByHead(database, key, mask);
	}

	/**
	 * The poems whose title, author or text contains the keyword.
	 */
	public List<BookChapter> searchChapters(String keyword, long mask) {
		if (!ensureOpen()) {
			return null;
		}
		return PoemTable.search(database, keyword, mask);
	}

	// Opens the database file read-only on first use; loaders and search tasks call this from
	// several threads.
	private synchronized boolean ensureOpen() {
		if (!initialized) {
			String filePath = getDictDir() + getDbFileName();
			if (!new File(filePath).exists()) {
				return false;
			}
			try {
				database = SQLiteDatabase.openDatabase(filePath, null,
						SQLiteDatabase.OPEN_READONLY, new DbErrorHandler());
				dbVersion = database.getVersion();
			} catch (Exception e) {
				StackTraceElement trace = new Throwable().getStackTrace()[0];
				Analytics.reportError(trace.getFileName() + ":" + trace.getLineNumber(),
						e.toString());
				return false;
			}

			initialized = true;
		}

		return true;
	}

}
