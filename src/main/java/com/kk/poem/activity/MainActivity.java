/*
 * Main screen that shows either a logo, when no reading record exists, or a horizontal list of
 * chapters for the configured book. On creation it loads the book filter settings and may replace
 * the reader query string from resources. It then checks the bookmark store; if a record exists
 * and the intent has no book id, it opens the reader at that record at once. Chapters are fetched
 * through ApiClient with this activity as callback, and onDataLoaded stores them, passes their ids
 * to FBReader and builds the adapter. Tapping a chapter opens the reader at that chapter.
 */
package com.kk.poem.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.kk.poem.api.ApiCallback;
import com.kk.poem.data.ApiClient;
import com.kk.poem.data.poem.PoemTable.BookChapter;
import com.kk.poem.util.AppConfig;
import com.kk.poem.util.BookInfoLoader;
import com.kk.poem.util.BookmarkStore;
import com.kk.poem.view.HorListView;
import com.kk.poem.view.VerticalTextView;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.geometerplus.android.fbreader.FBReader;

public class MainActivity extends ResIDActivity implements View.OnClickListener, ApiCallback.Callback {

	/**
	 * Time of the last back press that showed the exit hint, compared against the 2000 ms window
	 * in onBackPressed.
	 */
	private long lastBackPressTime;

	Context activityContext;
	private final String logTag = "MainActivity_";

	HorListView menuList;
	ChapterAdapter menuAdapter;
	private LayoutInflater inflater;

	List<BookChapter> chapters;

	/**
	 * Book id from the "_id" extra. A value of -1 means none was passed, and it decides both
	 * whether the reader opens automatically and whether the back-to-detail image is shown.
	 */
	int bookId = -1;

	private AppConfig.BookQuery bookInfo;

	ProgressBar progressBar;

	ImageButton settingsButton;
	ImageView logoImage, backDetailImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityContext = this;
		bookId = getIntent().getIntExtra("_id", -1);

		inflater = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		bookInfo = BookInfoLoader.load(this);
		setContentView(resIdUtil.getLayoutId("ac_main"));
		// An empty resource string leaves AppConfig.chongshuSql unchanged.
		String readerSql = getResources().getString(resIdUtil.getStringId("sql_chongshu"));
		if (!TextUtils.isEmpty(readerSql))
			AppConfig.chongshuSql = readerSql;
		initViews();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View view) {
	}

	/**
	 * Runs only from onDataLoaded, after chapters has been set, because the adapter's getCount
	 * iterates over that list.
	 */
	private void initMenu() {
		menuAdapter = new ChapterAdapter();
		menuList.bindAdapter(menuAdapter);

		if (chapters.size() > 0) {
			// Integer division: 6 chapters give 166. The size check avoids dividing by zero when
			// the list is empty.
			int progressStep = 1000 / chapters.size();
			progressBar.setProgress(progressStep);
		}
		menuList.setProgressListener(new HorScrollProgressListener(this));
	}

	private void initViews() {
		menuList = (HorListView) findViewByIdStr("menu_list");
		logoImage = (ImageView) findViewByIdStr("logo_img");
		settingsButton = (ImageButton) findViewByIdStr("btn_setting");
		backDetailImage = (ImageView) findViewByIdStr("back_detail");
		progressBar = (ProgressBar) findViewByIdStr("my_progress");

		AppConfig.BookRecord lastRecord = BookmarkStore.getLastRecord(activityContext);
		AppConfig.BookRecord openedRecord = BookmarkStore.getBookmark(activityContext);
		if (lastRecord == null && openedRecord == null) {
			logoImage.setVisibility(View.VISIBLE);
			logoImage.setOnClickListener(new MoreButtonClickListener(this));
			menuList.setVisibility(View.GONE);
			settingsButton.setVisibility(View.GONE);
			backDetailImage.setVisibility(View.GONE);
		} else {
			// The explicit bookmark wins, and the last record is used only when there is no
			// bookmark.
			if (openedRecord == null)
				openedRecord = lastRecord;
			// The reader opens on its own only when no book id came with the intent. This screen
			// is not finished, so it stays under the reader.
			if (openedRecord != null && bookId == -1) {
				activityContext.startActivity(new Intent(activityContext, FBReader.class).setAction(Intent.ACTION_VIEW)
						.putExtra("BookId", Integer.valueOf(openedRecord.id)));
			}
			logoImage.setVisibility(View.GONE);
			loadChapters();
			if (bookId != -1) {
				backDetailImage.setVisibility(View.VISIBLE);
				backDetailImage.setOnClickListener(new OpenBookClickListener(this));
			} else {
				backDetailImage.setVisibility(View.GONE);
			}
			menuList.setVisibility(View.VISIBLE);
			settingsButton.setVisibility(View.VISIBLE);
			settingsButton.setOnClickListener(new SettingsLaunchClickListener(this));
		}
	}

	@Override
	public void onBackPressed() {
		// A first press, or one more than 2000 ms after the last, saves the time and shows the
		// exit hint. A second press within that window runs the default back handling.
		if (System.currentTimeMillis() - lastBackPressTime > 2000) {
			lastBackPressTime = System.currentTimeMillis();
			showToastShortMsgByIdStr("exitApp");
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Request code 5 comes back as the what argument of onDataLoaded, which handles only that
	 * code.
	 */
	final void loadChapters() {
		String sortOrder = AppConfig.getSortOrder();
		ApiClient.getInstance(activityContext).query(5, bookInfo.dynasty, bookInfo.author, bookInfo.category,
				bookInfo.type, bookInfo.tag, String.valueOf(Integer.MAX_VALUE), bookInfo.stage, 4391L, sortOrder,
				this);
	}

	class ChapterViewHolder {
		VerticalTextView titleView, secondTitleView;
		View splitView;
	}

	class ChapterAdapter extends BaseAdapter {
		/**
		 * Titles with 8 or more characters count as long, and 3 or more long titles switch the
		 * list to one chapter per column.
		 */
		private final int charThreshold = 8;
		private boolean singleColumn = false;
		private int singleColumnMinCount = 3;

		// 标题较长的章节达到一定数量时改为每列一个章节，否则每列两个
		@Override
		public int getCount() {
			int longTitleCount = 0;
			for (BookChapter chapter : chapters) {
				if (chapter.title.length() >= charThreshold)
					longTitleCount++;
			}

			// Example: 5 chapters with one long title give 3 columns (5/2+1), while 5 chapters
			// with three long titles give 5. singleColumn is set here and never set back to false,
			// so once true it stays true for this adapter.
			int columnCount = 0;
			if (longTitleCount >= singleColumnMinCount) {
				singleColumn = true;
				columnCount = chapters.size();
			} else {
				if (chapters.size() % 2 == 0)
					columnCount = chapters.size() / 2;
				else
					columnCount = chapters.size() / 2 + 1;
			}
			return columnCount;
		}

		public boolean isSingleColumn() {
			return singleColumn;
		}

		@Override
		public Object getItem(int position) {
			// Items are addressed only by column position; the chapters themselves are looked up
			// in getView.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewParent) {
			ChapterViewHolder holder;
			// A view is inflated only when there is none to reuse, and its holder is kept in the
			// tag so later calls skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(resIdUtil.getLayoutId("menu_item"), null);
				holder = new ChapterViewHolder();

				holder.titleView = (VerticalTextView) convertView.findViewById(resIdUtil.getViewId("chapter_name"));
				holder.secondTitleView = (VerticalTextView) convertView.findViewById(resIdUtil
						.getViewId("chapter_name_second"));
				holder.splitView = convertView.findViewById(resIdUtil.getViewId("chapter_name_split"));
				holder.titleView.setCharSize(24);
				holder.secondTitleView.setCharSize(24);

				convertView.setTag(holder);
			} else {
				holder = (ChapterViewHolder) convertView.getTag();
			}

			// In the two-per-column layout, column n shows chapters 2n and 2n+1. With 5 chapters,
			// column 2 shows chapter 4, and its second slot is cleared because index 5 is past the
			// end.
			if (!singleColumn) {
				int columnCount = 0;
				boolean hasSecond = false;

				if (chapters.size() % 2 == 0) {
					columnCount = chapters.size() / 2;
					hasSecond = true;
				} else {
					columnCount = chapters.size() / 2 + 1;
				}
				BookChapter chapter = chapters.get(position * 2);
				holder.titleView.setText(chapter.title);

				if (position < columnCount || hasSecond) {
					int index = (position * 2) + 1;
					if (index < chapters.size()) {
						BookChapter secondChapter = chapters.get(index);
						holder.secondTitleView.setText(secondChapter.title);
						holder.secondTitleView.setOnClickListener(new ChapterClickListener(secondChapter.id,
								secondChapter.title));
					} else {
						// Text and listener are cleared because a reused view may still hold the
						// second chapter of another column.
						holder.secondTitleView.setText(null);
						holder.secondTitleView.setOnClickListener(null);
					}
				}

				holder.titleView.setOnClickListener(new ChapterClickListener(chapter.id, chapter.title));
			} else {
				BookChapter chapter = chapters.get(position);
				holder.titleView.setText(chapter.title);
				// In single-column mode the second title and the divider are hidden.
				holder.secondTitleView.setVisibility(View.GONE);
				holder.splitView.setVisibility(View.GONE);

				holder.titleView.setOnClickListener(new ChapterClickListener(chapter.id, chapter.title));
			}

			return convertView;
		}

	}

	/**
	 * Holds the id and title of one chapter; its field bookId stores the chapter's id, not the
	 * activity's bookId.
	 */
	class ChapterClickListener implements View.OnClickListener {
		int bookId;
		String chapterName;

		public ChapterClickListener(int bookId, String chapterName) {
			super();
			this.bookId = bookId;
			this.chapterName = chapterName;
		}

		@Override
		public void onClick(View v) {
			// Opens the reader with the chapter id under "BookId" and its title under "c_name".
			activityContext.startActivity(new Intent(activityContext, FBReader.class)
					.setAction(Intent.ACTION_VIEW).putExtra("BookId", bookId)
					.putExtra("c_name", chapterName));
		}

	}

	@Override
	public void onDataLoaded(int what, Object data) {
		switch (what) {
		case 5:
			if (data != null) {
				// Unchecked cast: for request code 5, the data is used as a List<BookChapter>.
				chapters = (List<BookChapter>) data;
				// A LinkedHashSet keeps the chapters' order but drops repeated ids before the set
				// is stored in FBReader's static field.
				Set<Integer> idList = new LinkedHashSet<Integer>();
				for (BookChapter chapter : chapters) {
					idList.add(chapter.id);
				}
				FBReader.idlist = idList;
				initMenu();
			}
			break;
		}
	}

}
