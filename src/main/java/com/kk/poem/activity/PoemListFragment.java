/*
 * Shows a paged list of poems filtered by a BookQuery, with an optional header block for the last
 * poem read. setQuery stores the filter, resets paging and calls loadPoems, which asks ApiClient
 * for one page of ten under request id 5; onDataLoaded replaces or extends the poems list and
 * refreshes PoemListAdapter. With no stage filter the adapter draws a stage heading wherever the
 * stage changes. onResume refreshes the last-read block and its font size from stored records and
 * preferences.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.kk.poem.api.ApiCallback;
import com.kk.poem.data.ApiClient;
import com.kk.poem.data.poem.PoemTable.BookChapter;
import com.kk.poem.util.AppConfig;
import com.kk.poem.util.BookInfoLoader;
import com.kk.poem.util.BookmarkStore;
import com.kk.poem.util.ResourceHelper;
import com.kk.poem.util.TextStyler;
import com.kk.poem.provider.PreferenceStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PoemListFragment extends Fragment implements View.OnClickListener, ApiCallback.Callback {

	/**
	 * View type ids returned by getItemViewType; ListView needs them between 0 and VIEW_TYPE_COUNT
	 * - 1, so 0 and 1 with a count of 2.
	 */
	private final static int VIEW_TYPE_HEADER = 0;
	private final static int VIEW_TYPE_NORMAL = 1;
	private final static int VIEW_TYPE_COUNT = 2;
	public final static String CONDITION_KEY = "condition";
	View stageSpinner;
	ListView poemListView;
	Activity activity;
	TextView toastView;

	PopupWindow popupWindow;

	AppConfig.BookQuery query;
	List<BookChapter> poems;
	private TextView poemNameView;
	private TextView authorView;
	private TextView contentView;
	private TextView lastReadingView;
	private TextView lastReadingTimeView;
	private TextView stageView;
	private View headerView;
	/**
	 * Static, so shared by every instance in the process: once one fragment adds the last-read
	 * header, later instances skip building it and keep poemNameView null.
	 */
	private static boolean headerAdded = false;
	/**
	 * Static flag set in onPause; once set, onResume drops a header view that is still attached.
	 */
	private static boolean paused = false;
	private TextView titleView;
	private View readLayout;
	private TextView emptyView;
	private ResourceHelper resources;
	PoemListAdapter adapter;
	/**
	 * Rows per request, and the row count onDataLoaded compares against before advancing
	 * pageIndex.
	 */
	private final int pageSize = 10;
	/**
	 * Next page to request, starting at 1; buildLimitClause turns it into a row offset.
	 */
	int pageIndex;
	/**
	 * Id of the last-read record shown in the header, or -1 before any; onResume rewrites the
	 * header texts only when this changes.
	 */
	int lastPoemId;
	SparseArray<Integer> groupPositions = new SparseArray<Integer>();

	public PoemListFragment() {
		pageIndex = 1;
		lastPoemId = -1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		resources = new ResourceHelper(this.getResources(), this.getActivity()
				.getApplicationContext());
		View root = inflater.inflate(resources.getLayoutId("poemlist_main"),
				container, false);

		activity = this.getActivity();
		poemListView = (ListView) root.findViewById(resources.getViewId("poems_lsw"));
		stageSpinner = root.findViewById(resources.getViewId("jieduan_spi"));
		if (!headerAdded) {
			headerView = LayoutInflater.from(activity).inflate(
					resources.getLayoutId("poems_header"), null);
			readLayout = headerView.findViewById(resources.getViewId("read_layout"));
			poemNameView = (TextView) headerView
					.findViewById(resources.getViewId("poem_name_tv"));
			authorView = (TextView) headerView
					.findViewById(resources.getViewId("poem_author_tv"));
			lastReadingView = (TextView) headerView
					.findViewById(resources.getViewId("lastreading_text"));
			lastReadingTimeView = (TextView) headerView
					.findViewById(resources.getViewId("lastreading_text_time"));
			contentView = (TextView) headerView
					.findViewById(resources.getViewId("text_poem_content"));

			TextStyler.apply(activity, poemNameView, authorView, contentView,lastReadingView);

			// Added before setAdapter below, since older ListView releases reject addHeaderView
			// once an adapter is set.
			poemListView.addHeaderView(headerView);
			headerAdded = true;
		}
		adapter = new PoemListAdapter();
		poemListView.setAdapter(adapter);
		poemListView.setOnItemClickListener(new PoemListItemClickListener(this));
		poemListView
				.setOnScrollListener(new PoemListScrollListener(this));

		titleView = (TextView) root.findViewById(resources.getViewId("title_tv"));
		stageView = (TextView) root.findViewById(resources.getViewId("jieduan_tv"));

		TextStyler.apply(activity, stageView);
		stageSpinner.setOnClickListener(this);
		// The first entry is 全部阶段; each other entry's text is its stage.
		ViewGroup stageItems = (ViewGroup) stageSpinner;
		for (int i = 0; i < stageItems.getChildCount(); i++) {
			TextView stageItem = (TextView) stageItems.getChildAt(i);
			stageItem.setOnClickListener(new StageClickListener(this, i == 0 ? "" : stageItem.getText().toString()));
		}
		View toSearchView = root.findViewById(resources.getViewId("toSearch_btn"));
		toSearchView.setOnClickListener(new SearchClickListener(this));
		Button toCategoryView = (Button) root.findViewById(resources
				.getViewId("toCategory_btn"));
		toCategoryView.setOnClickListener(new CategoryClickListener(this));
		View moreView = root.findViewById(resources.getViewId("more_btn"));
		View popUpView = LayoutInflater.from(activity).inflate(
				resources.getLayoutId("popup_main"), null);
		popUpView.findViewById(resources.getViewId("setting_btn")).setOnClickListener(
				new PopupSettingClickListener(this));
		popUpView.setFocusableInTouchMode(true);

		Button btn = (Button) popUpView.findViewById(resources
				.getViewId("setting_btn"));

		TextStyler.apply(activity, btn);

		popupWindow = new PopupWindow(popUpView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				false);
		popupWindow.setFocusable(true);
		// A background drawable together with outside-touch and focus lets a tap outside or the
		// back key close the popup; without a background, older platforms ignore those touches.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		moreView.setOnClickListener(new PopupShowClickListener(this, moreView));

		emptyView = (TextView) root.findViewById(resources.getViewId("emptyView"));
		poemListView.setEmptyView(emptyView);

		toastView = (TextView) root.findViewById(resources.getViewId("toast_text"));

		TextStyler.apply(activity.getApplicationContext(), titleView, emptyView,
				toastView, toCategoryView);

		// Runs after toastView is assigned, so the early return in updateHeaderText does not fire
		// here.
		updateHeaderText(query);

		return root;

	}

	@Override
	public void onResume() {
		super.onResume();
		// 暂停后返回时移除列表头部
		if (headerView != null && (!headerAdded || paused)) {
			poemListView.removeHeaderView(headerView);
			headerView = null;
		}

		// Only the instance that built the header holds these views; others skip the last-read
		// refresh and font sizing.
		if (poemNameView != null) {

			AppConfig.BookRecord bookRecord = BookmarkStore.getLastRecord(activity);
			if (bookRecord != null) {
				// Texts change only when a different record is last; the time label keeps its old
				// text when the record's time is 0 or less.
				if (lastPoemId != bookRecord.id) {
					lastPoemId = bookRecord.id;
					poemNameView.setText(bookRecord.title);
					authorView.setText(String.format(getString(resources.getStringId("format_zuozhe")), bookRecord.author));
					contentView.setText(bookRecord.content);

					if (bookRecord.time > 0) {
						SimpleDateFormat sdf = new SimpleDateFormat(
								"MM-dd-HH:mm");
						String datetime = sdf.format(new Date(
								bookRecord.time));
						lastReadingTimeView.setText(datetime);
					}
				}
				// While the empty view is showing the block stays as it was; onDataLoaded shows it
				// once rows arrive.
				if (emptyView.getVisibility() != View.VISIBLE) {
					readLayout.setVisibility(View.VISIBLE);
				}
			} else {
				readLayout.setVisibility(View.GONE);
			}

			// Preference 1 picks the small dimension, 3 the big one, any other value the middle
			// one; getDimension returns pixels, hence COMPLEX_UNIT_PX.
			switch (PreferenceStore.getFontSize(activity)) {

			case 1:
				contentView
						.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity
								.getResources().getDimension(
										resources.getDimenId("text_size_small")));
				break;
			case 3:
				contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity
						.getResources().getDimension(
								resources.getDimenId("text_size_big")));
				break;
			default:
				contentView
						.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity
								.getResources().getDimension(
										resources.getDimenId("text_size_mid")));
				break;

			}
		}

	}

	/*
	 * 查询参数变更
	 */
	public void setQuery(AppConfig.BookQuery q) {
		query = q;
		// Paging and group positions restart so the new filter loads from its first page.
		pageIndex = 1;
		groupPositions.clear();
		updateHeaderText(q);
		loadPoems(query);
		if (poemListView != null) {
			// The refresh is posted 200 ms later and only once the list view exists; the load
			// above runs either way.
			poemListView.postDelayed(new ListRefreshRunnable(this), 200);
		}

	}

	/**
	 * Returns early before the view exists; after that, the stage label shows the stage filter and
	 * is empty without one.
	 */
	private void updateHeaderText(AppConfig.BookQuery query) {
		if (toastView == null) {
			return;
		}
		// Both callers pass the query field, so reading this.query here matches the parameter.
		stageView.setText(this.query.stage);
		// Example: dynasty A and tag B with the rest empty give "A/B", shown until
		// ToastHideRunnable runs five seconds later; all empty hides the label.
		StringBuilder sbuf = new StringBuilder();
		appendNonEmpty(sbuf, query.dynasty);
		appendNonEmpty(sbuf, query.author);
		appendNonEmpty(sbuf, query.category);

		appendNonEmpty(sbuf, query.type);
		appendNonEmpty(sbuf, query.tag);

		if (!TextUtils.isEmpty(sbuf)) {
			toastView.setText(sbuf.toString());
			toastView.setVisibility(View.VISIBLE);
			toastView.postDelayed(new ToastHideRunnable(this), 5000);
		} else {
			toastView.setVisibility(View.GONE);

		}
	}

	/**
	 * Null or empty strings are skipped, and the slash goes in only when the buffer already holds
	 * text, so the result never starts or ends with one.
	 */
	private void appendNonEmpty(StringBuilder sbuf, String str) {
		if (!TextUtils.isEmpty(str)) {
			if (!TextUtils.isEmpty(sbuf)) {
				sbuf.append('/');
			}
			sbuf.append(str);
		}
	}

	/**
	 * Offset first, then row count: page 1 gives "0, 10", page 3 gives "20, 10"; a page below 1 is
	 * clamped to offset 0.
	 */
	private String buildLimitClause(int pageIndex) {
		int offset = (pageIndex - 1) * pageSize;
		if (offset < 0) {
			offset = 0;
		}
		return offset + ", " + pageSize;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		BookInfoLoader.save(activity, query);
	}

	@Override
	public void onPause() {
		// Set before super.onPause so the next onResume of any instance removes its header.
		paused = true;
		super.onPause();
	}

	public void openSearch(View v) {
		startActivity(new Intent(activity, SearchActivity.class));
	}

	@Override
	public void onDataLoaded(int id, Object result) {

		// Id 5 is the request id loadPoems passes to ApiClient; replies with other ids change
		// nothing.
		switch (id) {
		case 5:
			// A null result only sets the no-result text; the list and pageIndex stay as they
			// were.
			if (result == null) {
				emptyView.setText(resources.getStringId("poems_no_result"));
			} else {
				// Page 1 replaces the list; an empty page shows the empty view and stops before
				// pageIndex changes.
				if (pageIndex == 1) {
					poems = (List<BookChapter>) result;
					if (poems.size() == 0) {
						emptyView.setText(resources.getStringId("poems_no_result"));
						emptyView.setVisibility(View.VISIBLE);
						// Only the instance that added the header holds the last-read block.
						if (readLayout != null) {
							readLayout.setVisibility(View.GONE);
						}
						break;
					}
					// onResume left the last-read block hidden while the list was still empty.
					if (lastPoemId != -1) {
						readLayout.setVisibility(View.VISIBLE);
					}
				} else {
					List<BookChapter> tmpList = (List<BookChapter>) result;
					poems.addAll(tmpList);
				}
				// A first page of ten rows moves pageIndex to 2 and rebinds the adapter; a first
				// page of seven keeps pageIndex at 1 and only notifies the adapter.
				if (poems.size() >= pageSize) {
					pageIndex++;
				}
				if (pageIndex == 2) {
					poemListView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Caches a plain row's views in its tag so recycled rows skip findViewById.
	 */
	class ItemNormalHolder {

		TextView titleView;
		TextView authorView;
		TextView summaryView;
	}

	/**
	 * The plain holder's views plus the stage label shown above the first poem of each stage.
	 */
	class ItemHeaderHolder {

		TextView titleView;
		TextView authorView;
		TextView summaryView;
		TextView stageView;
	}

	/**
	 * Draws rows from the fragment's poems list; while that list is null it reports no rows.
	 */
	class PoemListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return poems == null ? 0 : poems.size();
		}

		@Override
		public Object getItem(int position) {
			return poems.get(position).id;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE_COUNT;
		}

		@Override
		public int getItemViewType(int position) {
			BookChapter item = poems.get(position);
			BookChapter previous = (position == 0) ? null : poems
					.get(position - 1);

			// With no stage filter, position 0 and each row whose stage differs from the row above
			// are headers: stages A, A, B give header, normal, header. A stage filter makes every
			// row normal.
			if (query.stage.equals("") && (previous != null && !item.stage.equals(previous.stage) || position == 0)) {
				return VIEW_TYPE_HEADER;
			} else {
				return VIEW_TYPE_NORMAL;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ItemHeaderHolder headerHolder = null;
			ItemNormalHolder normalHolder = null;

			BookChapter item = poems.get(position);
			BookChapter previous = (position == 0) ? null : poems
					.get(position - 1);

			int viewType;
			// Must agree with getItemViewType, since ListView recycles rows by that type and the
			// tag casts below assume the matching holder class.
			if (query.stage.equals("") && (previous != null && !item.stage.equals(previous.stage) || position == 0)) {
				viewType = VIEW_TYPE_HEADER;
			} else {
				viewType = VIEW_TYPE_NORMAL;
			}
			if (convertView == null) {
				if (viewType == VIEW_TYPE_HEADER) {
					convertView = LayoutInflater.from(activity).inflate(
							resources.getLayoutId("poems_item"), parent, false);
					headerHolder = new ItemHeaderHolder();
					headerHolder.titleView = (TextView) convertView
							.findViewById(resources.getViewId("item_mingcheng"));
					headerHolder.authorView = (TextView) convertView
							.findViewById(resources.getViewId("item_zuozhe"));
					headerHolder.summaryView = (TextView) convertView
							.findViewById(resources.getViewId("item_zhaiyao"));
					headerHolder.stageView = (TextView) convertView
							.findViewById(resources.getViewId("item_jieduan"));
					convertView.setTag(headerHolder);

					TextStyler.apply(activity.getApplicationContext(),
							headerHolder.titleView, headerHolder.authorView,
							headerHolder.summaryView, headerHolder.stageView);

				} else {
					convertView = LayoutInflater.from(activity).inflate(
							resources.getLayoutId("poems_item_n"), parent, false);
					normalHolder = new ItemNormalHolder();
					normalHolder.titleView = (TextView) convertView
							.findViewById(resources.getViewId("item_mingcheng"));
					normalHolder.authorView = (TextView) convertView
							.findViewById(resources.getViewId("item_zuozhe"));
					normalHolder.summaryView = (TextView) convertView
							.findViewById(resources.getViewId("item_zhaiyao"));
					convertView.setTag(normalHolder);
					TextStyler.apply(activity.getApplicationContext(),
							normalHolder.titleView, normalHolder.authorView,
							normalHolder.summaryView);
				}

			} else {
				if (viewType == VIEW_TYPE_HEADER) {
					headerHolder = (ItemHeaderHolder) convertView.getTag();
				} else {
					normalHolder = (ItemNormalHolder) convertView.getTag();
				}
			}

			if (viewType == VIEW_TYPE_HEADER) {
				// set data
				headerHolder.titleView.setText(item.title);
				String text = String
						.format(PoemListFragment.this
								.getResources()
								.getString(
										resources
												.getStringId("poems_item_zuozhe_formater")),
								item.dynasty, item.author);
				headerHolder.authorView.setText(text);
				headerHolder.summaryView.setText(item.summary);
				headerHolder.stageView.setText(item.stage);
			} else {
				// set data
				normalHolder.titleView.setText(item.title);
				String text = String
						.format(PoemListFragment.this
								.getResources()
								.getString(
										resources
												.getStringId("poems_item_zuozhe_formater")),
								item.dynasty, item.author);
				normalHolder.authorView.setText(text);
				normalHolder.summaryView.setText(item.summary);
			}

			return convertView;
		}
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == resources.getViewId("jieduan_spi")) {
			stageSpinner.setVisibility(View.GONE);
		}
	}

	final void loadPoems(AppConfig.BookQuery query) {
		String sortOrder = AppConfig.getSortOrder();
		// Request id 5 routes the reply to onDataLoaded; the limit clause comes from the current
		// pageIndex, so it must be set before this call.
		ApiClient.getInstance(activity).query(
				5,
				this.query.dynasty,
				this.query.author,
				this.query.category,
				this.query.type,
				this.query.tag,
				buildLimitClause(pageIndex),
				this.query.stage,
				4391L,
				sortOrder, this);
	}
}
