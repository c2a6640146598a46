package com.kk.poem.data;

import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.kk.poem.analytics.Analytics;

/**
 * Reports a corrupt database file, then deletes it as Android's default handler does: the start
 * screen copies a missing asset database again, and a missing note package reads as not
 * downloaded.
 */
public class DbErrorHandler implements DatabaseErrorHandler {

	private final DefaultDatabaseErrorHandler defaultHandler = new DefaultDatabaseErrorHandler();

	@Override
	public void onCorruption(SQLiteDatabase dbObj) {
		Analytics.reportError("DbErrorHandler", "corrupt " + dbObj.getPath());
		defaultHandler.onCorruption(dbObj);
	}
}
