package com.kk.poem.provider;

import android.content.Context;

import com.kk.poem.analytics.Analytics;
import com.kk.poem.download.DownloadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The download record of each package file (FileUtil.getFileName(type)): its status, the version
 * of the package installed from it (0 when none is), and its flag, true while the file has been
 * fetched in full but not yet unzipped. The record is a properties file in the package folder, so
 * it moves with the packages and DownloadManager reads it without a context.
 */
public class DownloadProvider {

	private static final String RECORD_FILE = "download.properties";

	public static synchronized void updateStatus(Context context, String file, int status) {
		Properties record = load();
		record.setProperty(file + ".status", String.valueOf(status));
		save(record);
	}

	public static synchronized void updateFlag(Context context, String file, boolean flag) {
		Properties record = load();
		record.setProperty(file + ".flag", String.valueOf(flag));
		save(record);
	}

	public static synchronized int getStatus(String file) {
		return Integer.parseInt(load().getProperty(file + ".status", "0"));
	}

	public static synchronized boolean getFlag(String file) {
		return Boolean.parseBoolean(load().getProperty(file + ".flag", "false"));
	}

	private static Properties load() {
		Properties record = new Properties();
		File recordFile = new File(DownloadManager.getPackageDir() + RECORD_FILE);
		if (recordFile.exists()) {
			try {
				InputStream in = new FileInputStream(recordFile);
				try {
					record.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				Analytics.reportError("DownloadProvider.load", e.toString());
			}
		}
		return record;
	}

	private static void save(Properties record) {
		File recordFile = new File(DownloadManager.getPackageDir() + RECORD_FILE);
		recordFile.getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream(recordFile);
			try {
				record.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Analytics.reportError("DownloadProvider.save", e.toString());
		}
	}
}
