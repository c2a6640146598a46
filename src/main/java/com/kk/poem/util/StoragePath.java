package com.kk.poem.util;

/**
 * Where the app keeps its files; PoemApplication sets these at process start.
 */
public class StoragePath {

	/** The chosen storage root, without a trailing "/". */
	public static String currentPath;

	/** currentPath + AppConfig.packageDir. */
	public static String rootDir;

	public static String versionName;
}
