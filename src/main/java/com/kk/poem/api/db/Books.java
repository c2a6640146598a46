package com.kk.poem.api.db;

/**
 * The buckets that prefix search reads.
 */
public class Books {

	/**
	 * The poems whose title or author starts with one pinyin initial: key is that initial's index
	 * (FileUtil.getHeadIndex), count the number of those poems.
	 */
	public static class Book_Item {
		public int key;
		public int count;
	}
}
