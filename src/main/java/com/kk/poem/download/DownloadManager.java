package com.kk.poem.download;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.kk.poem.analytics.Analytics;
import com.kk.poem.provider.DownloadProvider;
import com.kk.poem.util.AppConfig;
import com.kk.poem.util.FileUtil;
import com.kk.poem.util.StoragePath;
import com.kk.poem.yiwen.YiwenDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Downloads the note packages (1 zhujie, 3 yiwen, 4 shangxi) from the package server one at a
 * time into the package folder, unzips them there and deletes them on request. Each step is told
 * to DownloadActivity by a local broadcast.
 */
public class DownloadManager {

	private static final String ACTION_DOWNLOAD_START = "com.kk.poem.djhjcpx.action.broadcast_download_start";
	private static final String ACTION_DOWNLOAD_STEP = "com.kk.poem.djhjcpx.action.broadcast_download_step";
	private static final String ACTION_DOWNLOAD_FINISHED = "com.kk.poem.djhjcpx.action.broadcast_download_finished";
	private static final String ACTION_DOWNLOAD_PAUSE = "com.kk.poem.djhjcpx.action.broadcast_download_pause";
	private static final String ACTION_UNZIP_START = "com.kk.poem.djhjcpx.action.broadcast_unzip_start";
	private static final String ACTION_UNZIP_STEP = "com.kk.poem.djhjcpx.action.broadcast_unzip_step";
	private static final String ACTION_UNZIP_FINISHED = "com.kk.poem.djhjcpx.action.broadcast_unzip_finished";
	private static final String ACTION_DELETE_START = "com.kk.poem.djhjcpx.action.broadcast_delete_start";
	private static final String ACTION_DELETE_FINISHED = "com.kk.poem.djhjcpx.action.broadcast_delete_finished";

	private static final String PARAM_DOWNLOAD_TYPE = "param_download_type";
	private static final String PARAM_DOWNLOAD_STEP = "param_download_step";
	private static final String PARAM_DOWNLOAD_RESULT = "param_download_result";
	private static final String PARAM_UNZIP_TYPE = "param_unzip_type";
	private static final String PARAM_UNZIP_STEP = "param_unzip_step";
	private static final String PARAM_UNZIP_RESULT = "param_unzip_result";
	private static final String PARAM_DELETE_TYPE = "param_delete_type";
	private static final String PARAM_DELETE_RESULT = "param_delete_result";

	private static final int RESULT_DONE = 0;
	private static final int RESULT_PAUSED = 1;
	private static final int RESULT_FAILED = 2;

	/** The type downloading (or unzipping) now; 0 when none is. */
	private static int runningType;
	private static boolean pauseRequested;
	/** The types waiting for the running one, in order. */
	private static final List<Integer> pendingTypes = new ArrayList<Integer>();
	private static final Set<Integer> deletingTypes = new HashSet<Integer>();
	private static Context appContext;

	/** The folder the packages go in: the app's folder on the current storage. */
	public static String getPackageDir() {
		return StoragePath.rootDir;
	}

	/** The database file (under the package folder) that a package type installs. */
	private static String getDbName(int type) {
		switch (type) {
		case 1:
			return "dict/zhujie.db";
		case 3:
			return "dict/guji_yiwen.db";
		case 4:
			return "dict/shangxi.db";
		default:
			return null;
		}
	}

	/**
	 * Starts downloading the package of this type, or queues it when another one is downloading.
	 * A partial file left by a pause or a failure is resumed. Every caller passes false as the
	 * third argument, and nothing here depends on it.
	 */
	public static synchronized void download(Context context, int type, boolean restart) {
		if (type == runningType || pendingTypes.contains(type)) {
			return;
		}
		appContext = context.getApplicationContext();
		if (runningType != 0) {
			pendingTypes.add(type);
		} else {
			start(type);
		}
	}

	private static void start(int type) {
		runningType = type;
		pauseRequested = false;
		new DownloadThread(appContext, type).start();
	}

	/** Frees the slot of the finished type and starts the next queued one. */
	private static synchronized void finish() {
		runningType = 0;
		if (!pendingTypes.isEmpty()) {
			start(pendingTypes.remove(0));
		}
	}

	/** Stops the download of this type; its partial file is kept for a later download. */
	public static synchronized void pauseDownload(Context context, int type) {
		if (type == runningType) {
			pauseRequested = true;
		}
	}

	private static synchronized boolean isPauseRequested() {
		return pauseRequested;
	}

	/** Deletes the installed package of this type and any file of it left from a download. */
	public static synchronized void deletePackage(Context context, int type) {
		if (deletingTypes.add(type)) {
			new DeleteThread(context.getApplicationContext(), type).start();
		}
	}

	public static synchronized boolean isDownloading(int type) {
		return type == runningType;
	}

	public static synchronized boolean isPending(int type) {
		return pendingTypes.contains(type);
	}

	public static synchronized boolean isDeleting(int type) {
		return deletingTypes.contains(type);
	}

	/** Whether a package of this type has been downloaded and unzipped. */
	public static boolean isDownloaded(int type) {
		return DownloadProvider.getStatus(FileUtil.getFileName(type)) > 0;
	}

	/** Whether a download of this type was paused or failed and left its file to resume. */
	public static boolean hasUnfinishedDownload(Context context, int type) {
		return new File(getPackageDir() + FileUtil.getFileName(type)).exists();
	}

	/** Whether the installed package is older than the version this app needs. */
	public static boolean needsUpgrade(Context context, int type) {
		int version = DownloadProvider.getStatus(FileUtil.getFileName(type));
		return version > 0 && version < AppConfig.packageVersion;
	}

	/**
	 * Whether the package server has a newer package than the installed one. It serves the version
	 * this app needs, so that is when the installed one needs an upgrade.
	 */
	public static boolean hasNewVersion(Context context, int type) {
		return needsUpgrade(context, type);
	}

	private static void send(Context context, Intent intent) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	private static Intent newIntent(String action, String typeKey, int type) {
		Intent intent = new Intent(action);
		intent.putExtra(typeKey, type);
		return intent;
	}

	/** Fetches the zip (resuming a partial one), unzips it and records the installed version. */
	private static class DownloadThread extends Thread {

		private final Context context;
		private final int type;
		private final String fileName;
		private final File zipFile;

		DownloadThread(Context context, int type) {
			this.context = context;
			this.type = type;
			this.fileName = FileUtil.getFileName(type);
			this.zipFile = new File(getPackageDir() + fileName);
		}

		@Override
		public void run() {
			send(context, newIntent(ACTION_DOWNLOAD_START, PARAM_DOWNLOAD_TYPE, type));
			int result = RESULT_DONE;
			// A zip fetched in full whose unzip failed is only unzipped again.
			if (!(DownloadProvider.getFlag(fileName) && zipFile.exists())) {
				result = fetch();
			}
			if (result == RESULT_PAUSED) {
				send(context, newIntent(ACTION_DOWNLOAD_PAUSE, PARAM_DOWNLOAD_TYPE, type));
			} else {
				if (result == RESULT_DONE) {
					DownloadProvider.updateFlag(context, fileName, true);
				}
				Intent finished = newIntent(ACTION_DOWNLOAD_FINISHED, PARAM_DOWNLOAD_TYPE, type);
				finished.putExtra(PARAM_DOWNLOAD_RESULT, result == RESULT_DONE);
				send(context, finished);
				if (result == RESULT_DONE) {
					unzip();
				}
			}
			finish();
		}

		private int fetch() {
			HttpURLConnection connection = null;
			try {
				zipFile.getParentFile().mkdirs();
				long done = zipFile.exists() ? zipFile.length() : 0;
				connection = (HttpURLConnection) new URL(AppConfig.packageUrl + fileName).openConnection();
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(30000);
				if (done > 0) {
					connection.setRequestProperty("Range", "bytes=" + done + "-");
				}
				int code = connection.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK) {
					// the server sends the whole file
					done = 0;
				} else if (code != HttpURLConnection.HTTP_PARTIAL) {
					return RESULT_FAILED;
				}
				long total = done + connection.getContentLength();
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(zipFile, done > 0);
				try {
					byte[] buffer = new byte[8192];
					int lastStep = -1;
					int count;
					while ((count = in.read(buffer)) != -1) {
						if (isPauseRequested()) {
							return RESULT_PAUSED;
						}
						out.write(buffer, 0, count);
						done += count;
						lastStep = sendStep(ACTION_DOWNLOAD_STEP, PARAM_DOWNLOAD_TYPE, PARAM_DOWNLOAD_STEP,
								done, total, lastStep);
					}
				} finally {
					out.close();
					in.close();
				}
				return done == total ? RESULT_DONE : RESULT_FAILED;
			} catch (IOException e) {
				Analytics.reportError("DownloadManager.fetch", e.toString());
				return RESULT_FAILED;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		/** Sends the percentage of done in total when it differs from lastStep, and returns it. */
		private int sendStep(String action, String typeKey, String stepKey, long done, long total,
				int lastStep) {
			int step = (int) (done * 100 / total);
			if (step != lastStep) {
				Intent intent = newIntent(action, typeKey, type);
				intent.putExtra(stepKey, step);
				send(context, intent);
			}
			return step;
		}

		private void unzip() {
			send(context, newIntent(ACTION_UNZIP_START, PARAM_UNZIP_TYPE, type));
			boolean result;
			try {
				ZipFile zip = new ZipFile(zipFile);
				try {
					long total = 0;
					for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
						total += e.nextElement().getSize();
					}
					long done = 0;
					int lastStep = -1;
					Enumeration<? extends ZipEntry> entries = zip.entries();
					while (entries.hasMoreElements()) {
						ZipEntry entry = entries.nextElement();
						File target = new File(getPackageDir() + entry.getName());
						if (entry.isDirectory()) {
							target.mkdirs();
							continue;
						}
						target.getParentFile().mkdirs();
						// Written beside the target and renamed over it, so a database still open on
						// the old file keeps reading that one.
						File temp = new File(target.getPath() + ".tmp");
						InputStream in = zip.getInputStream(entry);
						OutputStream out = new FileOutputStream(temp);
						try {
							byte[] buffer = new byte[8192];
							int count;
							while ((count = in.read(buffer)) != -1) {
								out.write(buffer, 0, count);
								done += count;
								lastStep = sendStep(ACTION_UNZIP_STEP, PARAM_UNZIP_TYPE, PARAM_UNZIP_STEP,
										done, total, lastStep);
							}
						} finally {
							out.close();
							in.close();
						}
						if (!temp.renameTo(target)) {
							throw new IOException("cannot rename " + temp);
						}
					}
				} finally {
					zip.close();
				}
				if (type == 3) {
					// the translations are read from the new file from now on
					YiwenDatabase.getInstance().close();
				}
				SQLiteDatabase db = SQLiteDatabase.openDatabase(getPackageDir() + getDbName(type), null,
						SQLiteDatabase.OPEN_READONLY);
				int version = db.getVersion();
				db.close();
				zipFile.delete();
				DownloadProvider.updateFlag(context, fileName, false);
				DownloadProvider.updateStatus(context, fileName, version);
				result = true;
			} catch (Exception e) {
				Analytics.reportError("DownloadManager.unzip", e.toString());
				result = false;
			}
			Intent finished = newIntent(ACTION_UNZIP_FINISHED, PARAM_UNZIP_TYPE, type);
			finished.putExtra(PARAM_UNZIP_RESULT, result);
			send(context, finished);
		}
	}

	/** Removes the package's database and any zip of it, then tells the result. */
	private static class DeleteThread extends Thread {

		private final Context context;
		private final int type;

		DeleteThread(Context context, int type) {
			this.context = context;
			this.type = type;
		}

		@Override
		public void run() {
			send(context, newIntent(ACTION_DELETE_START, PARAM_DELETE_TYPE, type));
			File db = new File(getPackageDir() + getDbName(type));
			boolean result = !db.exists() || db.delete();
			new File(getPackageDir() + FileUtil.getFileName(type)).delete();
			if (type == 3) {
				YiwenDatabase.getInstance().close();
			}
			synchronized (DownloadManager.class) {
				deletingTypes.remove(type);
			}
			Intent finished = newIntent(ACTION_DELETE_FINISHED, PARAM_DELETE_TYPE, type);
			finished.putExtra(PARAM_DELETE_RESULT, result);
			send(context, finished);
		}
	}
}
