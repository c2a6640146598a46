// Stand-in for FBReader's library database (org.geometerplus.android.fbreader.library): the one
// instance is the last one constructed.
package org.geometerplus.android.fbreader.library;

import android.content.Context;

public class SQLiteBooksDatabase {

	private static SQLiteBooksDatabase instance;

	public static SQLiteBooksDatabase Instance() {
		return instance;
	}

	public SQLiteBooksDatabase(Context context, String instanceId) {
		instance = this;
	}
}
