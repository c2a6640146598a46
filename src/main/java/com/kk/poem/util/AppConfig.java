package com.kk.poem.util;

/**
 * The app's fixed settings and the two records it keeps.
 */
public class AppConfig {

	/** The app's folder under a storage root; storage roots carry no trailing "/". */
	public static final String packageDir = "/kkpoem/";

	/** The hosts, and their subdomains, that EventActivity lets load. */
	public static final String[] allowedHostSuffixes = { "poem-service.example", "app.example" };

	/** The folder of the note packages on the package server; + FileUtil.getFileName(type). */
	public static final String packageUrl = "http://poem-service.example/package/";

	/** The version (PRAGMA user_version of its database) a note package needs for this app. */
	public static final int packageVersion = 2;

	/** The book's own SQL, from the string sql_chongshu when that is not empty. */
	public static String chongshuSql = "";

	/** The order of the rows that a poem list query returns. */
	public static String getSortOrder() {
		return "id ASC";
	}

	/** The filters of the poem list; "" when unset. */
	public static class BookQuery {
		public String dynasty = "";
		public String author = "";
		public String category = "";
		public String type = "";
		public String tag = "";
		public String stage = "";
	}

	/** A poem or chapter as it was read or bookmarked; time in milliseconds since the epoch. */
	public static class BookRecord {
		public int id;
		public String title;
		public String author;
		public String content;
		public String detail;
		public long time;
	}
}
