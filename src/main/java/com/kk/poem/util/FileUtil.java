package com.kk.poem.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Files, storage, packages and a few small helpers.
 */
public class FileUtil {

	/** Room a package needs on the storage before it is downloaded: 64 MB. */
	private static final long PACKAGE_ROOM = 67108864L;

	/** Of a package's progress, downloading takes this percent and unzipping the rest. */
	private static final int DOWNLOAD_PERCENT = 80;

	/**
	 * The GB2312 codes where the level-1 hanzi of each initial begin (they are in pinyin order),
	 * then the end of level 1. No hanzi begins with i, u or v.
	 */
	private static final int[] HEAD_CODES = { 0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1,
			0xB9FE, 0xBBF7, 0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6,
			0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1, 0xD7FA };
	private static final String HEAD_LETTERS = "abcdefghjklmnopqrstwxyz";

	/** Lower-case hex MD5 of the bytes. */
	public static String md5(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	public static boolean isSdcardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Free bytes on the current storage. */
	public static long getAvailableSize() {
		return getAvailableSize(StoragePath.currentPath);
	}

	public static long getAvailableSize(String path) {
		return new File(path).getUsableSpace();
	}

	/** The size of a file, or of everything in a folder. */
	public static long getFileSize(File file) {
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		for (File child : file.listFiles()) {
			size += getFileSize(child);
		}
		return size;
	}

	/** Deletes a file, or a folder with everything in it. */
	public static boolean deleteFile(File file) {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				deleteFile(child);
			}
		}
		return file.delete();
	}

	/** Copies a file, or a folder with everything in it; false when anything fails. */
	public static boolean copyFile(String src, String dst) {
		try {
			copyFile(new File(src), new File(dst));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void copyFile(File src, File dst) throws IOException {
		if (src.isDirectory()) {
			if (!dst.isDirectory() && !dst.mkdirs()) {
				throw new IOException("cannot create " + dst);
			}
			for (File child : src.listFiles()) {
				copyFile(child, new File(dst, child.getName()));
			}
		} else {
			InputStream in = new FileInputStream(src);
			try {
				OutputStream out = new FileOutputStream(dst);
				try {
					copy(in, out);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		}
	}

	/** Copies the stream to its end; closes neither. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}

	/**
	 * The pinyin initial of the first character as a letter index: 'a'..'z' give 0..25. An ASCII
	 * letter gives its own; a level-1 GB2312 hanzi the initial of its reading (never 8, 20 or 21:
	 * i, u, v); anything else -1.
	 */
	public static int getHeadIndex(String text) {
		char c = Character.toLowerCase(text.charAt(0));
		if (c >= 'a' && c <= 'z') {
			return c - 'a';
		}
		byte[] bytes;
		try {
			bytes = String.valueOf(c).getBytes("GB2312");
		} catch (UnsupportedEncodingException e) {
			return -1;
		}
		if (bytes.length != 2) {
			return -1;
		}
		int code = ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);
		for (int i = 0; i < HEAD_LETTERS.length(); i++) {
			if (code >= HEAD_CODES[i] && code < HEAD_CODES[i + 1]) {
				return HEAD_LETTERS.charAt(i) - 'a';
			}
		}
		return -1;
	}

	/** The package's progress shown for a download step of 0..100. */
	public static int getDownloadProgress(int type, int step) {
		return step * DOWNLOAD_PERCENT / 100;
	}

	/** The package's progress shown for an unzip step of 0..100, after the download's part. */
	public static int getUnzipProgress(int type, int step) {
		return DOWNLOAD_PERCENT + step * (100 - DOWNLOAD_PERCENT) / 100;
	}

	/** Whether the current storage has room for the package; if not, says so in a toast. */
	public static boolean checkStorage(Activity activity, int type) {
		if (getAvailableSize() > PACKAGE_ROOM) {
			return true;
		}
		ResourceHelper resHelper = new ResourceHelper(activity.getResources(), activity);
		Toast.makeText(activity, resHelper.getStringId("download_sdcard_full"), Toast.LENGTH_SHORT).show();
		return false;
	}

	/** The zip file of a package type: 1 zhujie, 3 yiwen, 4 shangxi; null for other types. */
	public static String getFileName(int type) {
		switch (type) {
		case 1:
			return "zhujie.zip";
		case 3:
			return "yiwen.zip";
		case 4:
			return "shangxi.zip";
		default:
			DebugUtils.logUnknownType(type);
			return null;
		}
	}

	/**
	 * Opens this app's page in an app store. False when no app store is installed to open it.
	 */
	public static boolean isAppInstalled(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			return false;
		}
		context.startActivity(intent);
		return true;
	}

	/** The UMENG_CHANNEL meta-data of the manifest; "" when there is none. */
	public static String getChannel(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Object channel = info.metaData == null ? null : info.metaData.get("UMENG_CHANNEL");
			if (channel != null) {
				return channel.toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			DebugUtils.log(e.toString());
		}
		return "";
	}

	public static float getDensity(Activity activity) {
		return activity.getResources().getDisplayMetrics().density;
	}

	/** Opens the url in the browser. */
	public static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * GETs the url and puts the body (UTF-8) in holder.value. Returns the HTTP status code, or -1
	 * when the request fails.
	 */
	public static int httpGet(String url, ResultHolder<String> holder) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				copy(in, out);
				in.close();
				holder.value = out.toString("UTF-8");
			}
			return code;
		} catch (IOException e) {
			return -1;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** The size with its unit, e.g. formatSize(1536, 1) gives "1.5KB". */
	public static String formatSize(long size, int decimals) {
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		double value = size;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%." + decimals + "f%s", value, units[unit]);
	}
}
