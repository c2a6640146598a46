package com.kk.poem.util;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The storage volumes this app can keep its files on.
 */
public class SdcardList {

	/** One volume: its root path (no trailing "/") and its sizes in bytes. */
	public static class Item {
		public String path;
		public long total;
		public long available;
		public boolean writable;
	}

	/**
	 * Finds each volume from the app's external files folder on it, whose root is the part before
	 * "/Android/data/".
	 */
	public static List<Item> getSdcardList(Context context) {
		List<Item> items = new ArrayList<Item>();
		for (File dir : context.getExternalFilesDirs(null)) {
			if (dir == null) {
				continue;
			}
			String path = dir.getPath();
			int end = path.indexOf("/Android/data/");
			if (end > 0) {
				path = path.substring(0, end);
			}
			File root = new File(path);
			Item item = new Item();
			item.path = path;
			item.total = root.getTotalSpace();
			item.available = root.getUsableSpace();
			item.writable = root.canWrite();
			items.add(item);
		}
		return items;
	}
}
