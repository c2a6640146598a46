package com.kk.poem.data.poem;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.kk.poem.api.db.Books;

import java.util.ArrayList;
import java.util.List;

/**
 * The poem table of guji.db: the book's chapters and the poems, one row each (schema in
 * src/main/sql/guji.sql). Every query takes a mask of accepted types: bit n accepts type n.
 */
public class PoemTable {

	private static final String TABLE = "poem";
	private static final String[] COLUMNS = { "id", "type", "title", "author", "dynasty",
			"content", "detail", "summary", "stage" };
	/**
	 * The mask is bound as the first argument of this test.
	 */
	private static final String TYPE_ACCEPTED = "((? >> type) & 1) = 1";
	private static final String HEAD_MATCHES = "(title_head = ? OR author_head = ?)";

	/**
	 * One chapter or poem.
	 */
	public static class BookChapter {
		public int id;
		/** 0 诗, 1 词, 2 文, 5 the book's chapters. */
		public int type;
		public String title;
		public String author;
		public String dynasty;
		public String content;
		/** Where the text comes from. */
		public String detail;
		/** The opening line, shown in lists. */
		public String summary;
		/** The school stage (小学, 初中, 高中), "" for none. */
		public String stage;
	}

	/**
	 * The row with this id, or null when there is none or its type is not in the mask.
	 */
	public static BookChapter queryById(SQLiteDatabase db, int id, long mask) {
		Cursor cursor = db.query(TABLE, COLUMNS, TYPE_ACCEPTED + " AND id = ?", new String[] {
				String.valueOf(mask), String.valueOf(id) }, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				return readRow(cursor);
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The rows that match every non-empty filter (type is the form, e.g. 五言绝句) and the extra
	 * condition when it is not empty. limit is an SQL limit such as "0, 10".
	 */
	public static List<BookChapter> query(SQLiteDatabase db, String dynasty, String author,
			String category, String type, String tag, String limit, String stage, long mask,
			String orderBy, String condition) {
		StringBuilder where = new StringBuilder(TYPE_ACCEPTED);
		List<String> args = new ArrayList<String>();
		args.add(String.valueOf(mask));
		addFilter(where, args, "dynasty", dynasty);
		addFilter(where, args, "author", author);
		addFilter(where, args, "category", category);
		addFilter(where, args, "form", type);
		addFilter(where, args, "tag", tag);
		addFilter(where, args, "stage", stage);
		if (!TextUtils.isEmpty(condition)) {
			where.append(" AND (").append(condition).append(')');
		}
		Cursor cursor = db.query(TABLE, COLUMNS, where.toString(),
				args.toArray(new String[args.size()]), null, null, orderBy, limit);
		return readRows(cursor);
	}

	/**
	 * The bucket of the rows whose title or author starts with this pinyin initial.
	 */
	public static Books.Book_Item findBook(SQLiteDatabase db, int headIndex, long mask) {
		String head = String.valueOf(headIndex);
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE " + TYPE_ACCEPTED
				+ " AND " + HEAD_MATCHES, new String[] { String.valueOf(mask), head, head });
		try {
			Books.Book_Item book = new Books.Book_Item();
			book.key = headIndex;
			if (cursor.moveToFirst()) {
				book.count = cursor.getInt(0);
			}
			return book;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The rows of a bucket that findBook returned.
	 */
	public static List<BookChapter> queryByHead(SQLiteDatabase db, int key, long mask) {
		String head = String.valueOf(key);
		Cursor cursor = db.query(TABLE, COLUMNS, TYPE_ACCEPTED + " AND " + HEAD_MATCHES,
				new String[] { String.valueOf(mask), head, head }, null, null, "id");
		return readRows(cursor);
	}

	/**
	 * The rows whose title, author or text contains the keyword.
	 */
	public static List<BookChapter> search(SQLiteDatabase db, String keyword, long mask) {
		String pattern = "%" + keyword + "%";
		Cursor cursor = db.query(TABLE, COLUMNS, TYPE_ACCEPTED
				+ " AND (title LIKE ? OR author LIKE ? OR content LIKE ?)", new String[] {
				String.valueOf(mask), pattern, pattern, pattern }, null, null, "id");
		return readRows(cursor);
	}

	private static void addFilter(StringBuilder where, List<String> args, String column,
			String value) {
		if (!TextUtils.isEmpty(value)) {
			where.append(" AND ").append(column).append(" = ?");
			args.add(value);
		}
	}

	private static List<BookChapter> readRows(Cursor cursor) {
		List<BookChapter> rows = new ArrayList<BookChapter>();
		try {
			while (cursor.moveToNext()) {
				rows.add(readRow(cursor));
			}
		} finally {
			cursor.close();
		}
		return rows;
	}

	private static BookChapter readRow(Cursor cursor) {
		BookChapter row = new BookChapter();
		row.id = cursor.getInt(0);
		row.type = cursor.getInt(1);
		row.title = cursor.getString(2);
		row.author = cursor.getString(3);
		row.dynasty = cursor.getString(4);
		row.content = cursor.getString(5);
		row.detail = cursor.getString(6);
		row.summary = cursor.getString(7);
		row.stage = cursor.getString(8);
		return row;
	}
}
