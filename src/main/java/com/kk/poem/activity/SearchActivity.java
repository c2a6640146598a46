/*
 * Drives a poem search screen. Each edit of the search box starts a background prefix search that
 * fills a suggestion list. The search key, the keyboard's search action and the hot-author buttons
 * all call showRelations. For a one-character key it shows every suggestion already loaded; for a
 * longer key it starts a full search that merges the first-character list with a database text
 * search. Emptying the box loads reading history instead. Each task returns its list on the main
 * thread, where setViewState shows one area, and tapping any row records history when enabled and
 * opens DetailActivity with the poem id.
 */
package com.kk.poem.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.poem.api.ApiCallback;
import com.kk.poem.api.db.Books.Book_Item;
import com.kk.poem.data.poem.PoemTable.BookChapter;
import com.kk.poem.db.guji.GujiDatabase;
import com.kk.poem.provider.HistoryStore;
import com.kk.poem.provider.PreferenceStore;
import com.kk.poem.analytics.Analytics;
import com.kk.poem.util.DebugUtils;
import com.kk.poem.util.FileUtil;
import com.kk.poem.util.TextStyler;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 搜索界面
 */
@SuppressWarnings({ "deprecation", "unchecked" })
public class SearchActivity extends ResIDActivity implements TextWatcher, View.OnClickListener,
		AdapterView.OnItemClickListener, TextView.OnEditorActionListener, ApiCallback.Callback {

	/**
	 * 搜索状态的缓存
	 */
	private static class SearchCache {
		/**
		 * First character of the last keyword whose list was queried from the database. Empty
		 * until the first query returns a non-null list.
		 */
		public String prefix;
		/**
		 * Full list loaded for prefix, before any filtering by the rest of the keyword. It is
		 * written only in onProgressUpdate and read only in onPreExecute, so it is touched only on
		 * the main thread.
		 */
		public List<PoemItem> entries = new LinkedList<PoemItem>();
	}

	// Row model shared by the history, suggestion and result lists. Its constructor is private, so
	// rows are built only in this activity, from database chapters or from history records.
	// History rows carry an empty author and summary and type 0.
	static class PoemItem {
		public int id;
		public String title;
		public String author;
		public String summary;
		public int type;

		private PoemItem() {
		}
	}

	/**
	 * 列表应当显示的最大数量
	 */
	private static final int PAGE_SIZE = 20;

	// Arguments of setViewState, each naming the single content area it makes visible.
	private static final int STATE_HISTORY = 1, STATE_RELATION = 2,
			STATE_LOADING = 3, STATE_NONE = 4, STATE_RESULT = 5;

	private EditText searchInput;
	private Button exitButton;
	private ImageButton searchButton;
	private FrameLayout historyFrame;
	private ImageView clearImage;

	private ListView historyList, resultList;
	private ListView relationList;

	private TextView historyText;
	private TextView hotText;
	private TextView loadingText;
	private TextView noneText;
	private Button hotAuthorButtons[];

	// Trimmed text of the search box, set in afterTextChanged or replaced directly by a hot-author
	// click. Each task copies it when it is created.
	private String keyword;
	private HotAuthorClickListener hotAuthorListener;
	// Source lists that onItemClick indexes by row position. Tasks replace or clear them on the
	// main thread. The adapters keep their own copies made by setItems or setResults, so an
	// adapter must be refreshed after its source list changes.
	private List<PoemItem> historyItems, relationItems, resultItems;

	// Maps each hot-author button's view id to the author name that becomes that button's tag.
	private Map<Integer, String> hotAuthorIds;
	private SuggestAdapter historyAdapter;
	private SuggestAdapter relationAdapter;
	private ResultAdapter resultAdapter;
	private SearchCache searchCache;
	// Wraps a matched keyword in a colored font tag that Html.fromHtml renders. For example,
	// keyword "月" becomes <font color="#DD3344">月</font>, which then replaces each "月" in a title.
	private static final String HIGHLIGHT_FORMAT = "<font color=\"#DD3344\">%s</font>";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(resIdUtil.getLayoutId("search_main"));
		keyword = "";
		historyItems = new LinkedList<PoemItem>();
		relationItems = new LinkedList<PoemItem>();
		resultItems = new LinkedList<PoemItem>();

		historyAdapter = new SuggestAdapter();
		relationAdapter = new SuggestAdapter();
		resultAdapter = new ResultAdapter();
		searchCache = new SearchCache();

		searchButton = (ImageButton) findViewByIdStr("image_do_search");
		searchInput = (EditText) findViewByIdStr("edit_search_input");
		exitButton = (Button) findViewByIdStr("button_exit");
		historyFrame = (FrameLayout) findViewByIdStr("frame_history");
		clearImage = (ImageView) findViewByIdStr("image_frame");
		hotText = (TextView) findViewByIdStr("text_hot");
		historyText = (TextView) findViewByIdStr("text_history");
		historyList = (ListView) findViewByIdStr("list_history");
		relationList = (ListView) findViewByIdStr("list_poem_relation");
		resultList = (ListView) findViewByIdStr("list_poem_result");
		loadingText = (TextView) findViewByIdStr("text_search_loading");
		noneText = (TextView) findViewByIdStr("text_search_none");

		// Only the suggestion list gets its adapter here. setViewState attaches and detaches every
		// list's adapter on each state change.
		relationList.setAdapter(relationAdapter);

		searchButton.setOnClickListener(this);
		searchInput.setOnClickListener(this);
		exitButton.setOnClickListener(this);
		clearImage.setOnClickListener(this);
		searchInput.setOnEditorActionListener(this);
		searchInput.addTextChangedListener(this);

		historyList.setOnItemClickListener(this);
		relationList.setOnItemClickListener(this);
		resultList.setOnItemClickListener(this);

		// setViewState unboxes this tag as a Boolean, so it must hold a value before any state
		// change. A null tag would throw there.
		searchInput.setTag(false);

		TextStyler.apply(this, searchInput, exitButton, hotText, historyText, loadingText, noneText);
		initHotAuthors();
	}

	@Override
	public void onResume() {
		super.onResume();
		Analytics.onResume(this);
		Analytics.onEvent(this, "search_resume");
		// History is reloaded only when the box is empty, so returning from a detail screen with a
		// keyword still typed keeps the current suggestions or results on screen.
		if (TextUtils.isEmpty(searchInput.getText())) {
			loadHistory();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Analytics.onPause(this);
	}

	@Override
	public void onClick(View view) {
		if (view.equals(searchButton)) {
			// keyword is already trimmed in afterTextChanged; a blank keyword only shows a hint
			// toast.
			if (TextUtils.isEmpty(keyword.trim())) {
				showToastShortMsgByIdStr("search_hint_text");
			} else {
				searchPoems(keyword.trim());
				toggleKeyboard(false);
			}
		} else if (view.equals(searchInput)) {
			if (TextUtils.isEmpty(searchInput.getText().toString())) {
				// Marks that the user tapped the empty box, which makes STATE_HISTORY show the
				// clear image.
				searchInput.setTag(true);
				setViewState(STATE_HISTORY);
			}
		} else if (view.equals(exitButton)) {
			finish();
		} else if (view.equals(clearImage)) {
			// Resetting the tag hides the clear image when the history state is shown again.
			searchInput.setTag(false);
			setViewState(STATE_HISTORY);
			toggleKeyboard(false);
		}
	}

	@Override
	public void onDataLoaded(int what, Object data) {
		switch(what) {
		case 6:

			break;
		default:
			DebugUtils.logUnknownType(what);
			break;
		}
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		boolean retval = false;
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			if (TextUtils.isEmpty(keyword.trim())) {
				showToastShortMsgByIdStr("search_hint_text");
			} else {
				toggleKeyboard(false);
				retval = searchPoems(keyword.trim());
			}
			// Returning true tells the editor that the search action was handled, whether or not a
			// search ran. Any other action returns false.
			retval = true;
		}
		return retval;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable editable) {
		keyword = editable.toString().trim();
		// len is the trimmed length; the cursor goes to the end of the text as typed.
		int len = keyword.length();
		// Any non-blank text starts a new prefix search, one task per edit. They run in parallel
		// on newer platforms and can finish in any order.
		if (len > 0) {
			searchInput.setSelection(editable.length());
			startPrefixSearch();
		} else {
			// Blank text, including text of only spaces, switches back to history and reloads it
			// from the store.
			setViewState(STATE_HISTORY);
			loadHistory();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> view, View itemView, int pos, long id) {
		if (view.equals(historyList)) {
			// pos indexes the source list directly. This matches the adapter rows because setItems
			// copies a leading run of that list.
			PoemItem item = historyItems.get(pos);
			// The last argument of addRecord is always an empty string here; the same three steps
			// repeat for each list.
			if (PreferenceStore.isHistoryEnabled(this)) {
				HistoryStore.addRecord(this, item.id, item.title, "");
			}
			Intent intent = new Intent(this, DetailActivity.class);
			intent.putExtra("_id", item.id);
			startActivity(intent);
		} else if (view.equals(relationList)) {
			PoemItem item = relationItems.get(pos);
			// LinkedHashSet keeps the list order of all suggestion ids and drops repeats. It hands
			// DetailActivity every suggestion, not only the tapped one.
			Set<Integer> poemIdSet = new LinkedHashSet<Integer>();
			for (PoemItem record : relationItems) {
				poemIdSet.add(record.id);
			}
			DetailActivity.poemIds = poemIdSet;
			if (PreferenceStore.isHistoryEnabled(this)) {
				HistoryStore.addRecord(this, item.id, item.title, "");
			}
			Intent intent = new Intent(this, DetailActivity.class);
			intent.putExtra("_id", item.id);
			startActivity(intent);
		} else if (view.equals(resultList)) {
			PoemItem item = resultItems.get(pos);
			if (PreferenceStore.isHistoryEnabled(this)) {
				HistoryStore.addRecord(this, item.id, item.title, "");
			}
			Intent intent = new Intent(this, DetailActivity.class);
			intent.putExtra("_id", item.id);
			startActivity(intent);
		}
	}

	private void initHotAuthors() {
		hotAuthorListener = new HotAuthorClickListener();
		Resources res = getResources();
		// Nine names are mapped, so nine buttons are looked up below.
		hotAuthorIds = new HashMap<Integer, String>();
		hotAuthorIds.put(resIdUtil.getViewId("button_author_0"),
				res.getString(resIdUtil.getStringId("hot_author_libai")));
		hotAuthorIds.put(resIdUtil.getViewId("button_author_1"),
				res.getString(resIdUtil.getStringId("hot_author_sushi")));
		hotAuthorIds.put(resIdUtil.getViewId("button_author_2"),
				res.getString(resIdUtil.getStringId("hot_author_liqingzhao")));
		hotAuthorIds.put(resIdUtil.getViewId("button_author_3"),
				res.getString(resIdUtil.getStringId("hot_author_dufu")));
		hotAuthorIds.put(resIdUtil.getViewId("button_author_4"),
				res.getString(resIdUtil.getStringId("hot_author_baijuyi")));
		hotAuthorIds.put(resIdUtil.getViewId("button_author_5"),
				res.getString(resIdUtil.getStringId("hot_author_wangwei")));
		hotAuthorIds.put(resIdUtil.getViewId("button_author_6"),
				res.getString(resIdUtil.getStringId("hot_author_liuyong")));
		hotAuthorIds.put(resIdUtil.getViewId("button_author_7"),
				res.getString(resIdUtil.getStringId("hot_author_menghaoran")));
		hotAuthorIds.put(resIdUtil.getViewId("button_author_8"),
				res.getString(resIdUtil.getStringId("hot_author_dumu")));

		hotAuthorButtons = new Button[hotAuthorIds.size()];
		int i = 0;
		// HashMap iteration order does not follow the button numbers, so array slots do not match
		// layout order. Nothing here reads the array by index.
		for (Integer id : hotAuthorIds.keySet()) {
			hotAuthorButtons[i] = (Button) findViewById(id);
			// The tag holds the author name that HotAuthorClickListener reads back as the search
			// key.
			hotAuthorButtons[i].setTag(hotAuthorIds.get(id));
			hotAuthorButtons[i].setOnClickListener(hotAuthorListener);

			TextStyler.apply(this, hotAuthorButtons[i]);

			++i;
		}
	}

	// Always returns true, so onEditorAction reports the action as handled.
	private boolean searchPoems(String key) {
		showRelations(key);
		return true;
	}

	private void showRelations(String key) {
		// A one-character key reuses relationItems as left by the last prefix search and shows
		// them all with no PAGE_SIZE cap. Longer keys start a full search, which shows the loading
		// state first.
		if (key.length() == 1) {
			relationAdapter.setItems(key, relationItems, Integer.MAX_VALUE);
			relationAdapter.notifyDataSetChanged();
			if (relationItems.size() <= 0) {
				setViewState(STATE_NONE);
			} else {
				setViewState(STATE_RELATION);
			}
		} else {
			startFullSearch();
		}
	}

	private void startPrefixSearch() {
		PrefixSearchTask task = new PrefixSearchTask(keyword);
		// executeOnExecutor exists from API 11. Above GINGERBREAD_MR1 the thread pool lets tasks
		// run at once instead of queueing behind each other; older platforms use plain execute.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	private void startFullSearch() {
		FullSearchTask task = new FullSearchTask(keyword);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	private void loadHistory() {
		HistoryLoadTask task = new HistoryLoadTask();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	// Each branch sets the visibility of the history frame, suggestion list, loading text, none
	// text and result list. Only the named area stays visible, and the hidden lists lose their
	// adapters.
	private void setViewState(int state) {
		switch(state) {
		case STATE_HISTORY:
			historyFrame.setVisibility(View.VISIBLE);
			// Unboxing needs the tag to be non-null, which onCreate guarantees.
			if ((Boolean)searchInput.getTag()) {
				clearImage.setVisibility(View.VISIBLE);
			} else {
				clearImage.setVisibility(View.GONE);
			}

			// Reattaching the adapter on each entry makes the list rebuild its rows from the
			// adapter's current items.
			historyList.setAdapter(historyAdapter);
			// The history heading shows only when there are history rows.
			if (historyAdapter.getCount() > 0) {
				historyText.setVisibility(View.VISIBLE);
			} else {
				historyText.setVisibility(View.GONE);
			}
			
			relationList.setVisibility(View.GONE);
			relationList.setAdapter(null);

			loadingText.setVisibility(View.GONE);
			noneText.setVisibility(View.GONE);

			resultList.setAdapter(null);
			resultList.setVisibility(View.GONE);
			break;
		case STATE_RELATION:
			historyFrame.setVisibility(View.GONE);
			clearImage.setVisibility(View.GONE);

			historyList.setAdapter(null);

			relationList.setVisibility(View.VISIBLE);
			relationList.setAdapter(relationAdapter);

			loadingText.setVisibility(View.GONE);
			noneText.setVisibility(View.GONE);

			resultList.setAdapter(null);
			resultList.setVisibility(View.GONE);
			break;
		case STATE_LOADING:
			historyFrame.setVisibility(View.GONE);
			clearImage.setVisibility(View.GONE);

			historyList.setAdapter(null);
			relationList.setVisibility(View.GONE);
			relationList.setAdapter(null);

			loadingText.setVisibility(View.VISIBLE);
			noneText.setVisibility(View.GONE);

			resultList.setAdapter(null);
			resultList.setVisibility(View.GONE);
			break;
		case STATE_NONE:
			historyFrame.setVisibility(View.GONE);
			clearImage.setVisibility(View.GONE);

			historyList.setAdapter(null);
			relationList.setVisibility(View.GONE);
			relationList.setAdapter(null);

			loadingText.setVisibility(View.GONE);
			noneText.setVisibility(View.VISIBLE);

			resultList.setAdapter(null);
			resultList.setVisibility(View.GONE);
			break;
		case STATE_RESULT:
			historyFrame.setVisibility(View.GONE);
			clearImage.setVisibility(View.GONE);

			historyList.setAdapter(null);
			relationList.setVisibility(View.GONE);
			relationList.setAdapter(null);

			loadingText.setVisibility(View.GONE);
			noneText.setVisibility(View.GONE);

			resultList.setAdapter(resultAdapter);
			resultList.setVisibility(View.VISIBLE);
			break;
		default:
			DebugUtils.logUnknownType(state);
			break;
		}
	}

	// Every call in this activity passes false, which hides the keyboard using the search box's
	// window token.
	private void toggleKeyboard(boolean show) {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show) {
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		} else {
			imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
		}
	}

	/**
	 * @param key
	 * @param typeFlags 诗词类型的标志位
	 * @return List<PoemItem>
	 */
	private List<PoemItem> queryPoems(String key, long typeFlags) {
		// Only the first character chooses the data. For "春风", prefix "春" picks the book for its
		// head index, and the whole chapter list of that book comes back unfiltered; callers
		// filter by the full key.
		String prefix = key.substring(0, 1);
		int headIndex = FileUtil.getHeadIndex(prefix);
		Book_Item book = GujiDatabase.getInstance().findBook(headIndex, 3L);
		// Returns null when no book exists for the head index or the book has no chapters. Callers
		// treat null as no matches.
		if (book == null || book.count <= 0) {
			return null;
		}

		List<PoemItem> allResults = null;
		List<BookChapter> results = GujiDatabase.getInstance().queryChapters(book.key, typeFlags);
		// A null chapter list also yields null; an empty one yields an empty list.
		if (results != null) {
			allResults = new LinkedList<PoemItem>();
			for (BookChapter item : results) {
				PoemItem poem = new PoemItem();
				poem.id = item.id;
				poem.title = item.title;
				poem.author = item.author;
				poem.summary = item.summary;
				poem.type = item.type;
				allResults.add(poem);
			}
		}

		return allResults;
	}

	private class SuggestAdapter extends BaseAdapter {

		/**
		 * 可以为null
		 */
		private String keyword;
		private List<PoemItem> items;
		private TextView titleText;
		private TextView authorText;

		public SuggestAdapter() {
			items = new LinkedList<PoemItem>();
		}

		/**
		 * Copies at most limit items from the front of the given list. For example, 35 items with
		 * limit 20 keep the first 20. A null filterString shows rows without highlighting.
		 */
		public void setItems(String filterString, List<PoemItem> items, int limit) {
			keyword = filterString;
			this.items.clear();
			int size = Math.min(items.size(), limit);
			for (int i = 0; i < size; ++i) {
				this.items.add(items.get(i));
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the row position, unlike ResultAdapter, which returns the poem id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			// A recycled row is reused as is, and its text views are looked up again on every
			// call.
			if (itemView == null) {
				itemView = getLayoutInflater().inflate(
						resIdUtil.getLayoutId("search_item"), null);
			}
			titleText = (TextView) itemView.findViewById(resIdUtil
					.getViewId("text_title"));
			authorText = (TextView) itemView.findViewById(resIdUtil
					.getViewId("text_author"));

			TextStyler.apply(SearchActivity.this, titleText, authorText);

			PoemItem item = items.get(position);
			String titleResult, authorResult;
			// History rows pass a null keyword and show plain text; suggestion rows highlight each
			// occurrence of the keyword.
			if (TextUtils.isEmpty(keyword)) {
				titleResult = item.title;
				authorResult = TextUtils.isEmpty(item.author) ? "" : item.author;
			} else {
				String highlightString = String.format(HIGHLIGHT_FORMAT, keyword);
				// replace swaps every occurrence of the keyword with the font markup before the
				// text is rendered as HTML.
				titleResult = item.title.replace(keyword, highlightString);
				authorResult = TextUtils.isEmpty(item.author) ? "" : item.author.replace(keyword, highlightString);
			}

			titleText.setText(Html.fromHtml(titleResult));
			// An empty author hides the author line entirely instead of formatting an empty name.
			if (TextUtils.isEmpty(item.author)) {
				authorText.setVisibility(View.GONE);
			} else {
				authorText.setVisibility(View.VISIBLE);
				String format = getResources().getString(resIdUtil.getStringId("search_author_format"));
				authorText.setText(Html.fromHtml(String.format(format, authorResult)));
			}
			return itemView;
		}
	}

	private class ResultAdapter extends BaseAdapter {

		private String keyword;
		private List<PoemItem> items;
		private TextView titleText;
		private TextView authorText;
		private TextView summaryText;

		public ResultAdapter() {
			items = new LinkedList<PoemItem>();
		}

		/**
		 * Copies every result with no PAGE_SIZE cap, and stores the keyword used for highlighting
		 * in getView.
		 */
		public void setResults(String keyword, List<PoemItem> results) {
			this.keyword = keyword;
			items.clear();
			for (int i = 0; i < results.size(); ++i) {
				items.add(results.get(i));
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return items.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			if (itemView == null) {
				itemView = LayoutInflater.from(SearchActivity.this).inflate(
						resIdUtil.getLayoutId("poems_item"), parent, false);
			}

			titleText = (TextView) itemView.findViewById(resIdUtil.getViewId("item_mingcheng"));
			authorText = (TextView) itemView.findViewById(resIdUtil.getViewId("item_zuozhe"));
			summaryText = (TextView) itemView.findViewById(resIdUtil.getViewId("item_zhaiyao"));

			TextStyler.apply(SearchActivity.this, titleText, authorText, summaryText);

			PoemItem item = items.get(position);
			// Title, author and summary are all highlighted; an empty author or summary becomes an
			// empty string.
			String highlightString = String.format(HIGHLIGHT_FORMAT, keyword);
			String titleResult = item.title.replace(keyword, highlightString);
			String authorResult = TextUtils.isEmpty(item.author) ? "" : item.author.replace(keyword, highlightString);
			String summaryResult = TextUtils.isEmpty(item.summary) ? "" : item.summary.replace(keyword, highlightString);

			titleText.setText(Html.fromHtml(titleResult));
			authorText.setText(Html.fromHtml(authorResult));
			summaryText.setText(Html.fromHtml(summaryResult));

			return itemView;
		}
	}

	// Full search merges two sources: chapters under the key's first character whose title or
	// author contains the key, and chapters found by the database text search that are not already
	// in the list.
	class FullSearchTask extends AsyncTask {
		private String keyword;

		public FullSearchTask(String key) {
			keyword = key;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the main thread before the query, so the loading text shows while the
			// background work runs.
			setViewState(STATE_LOADING);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// This flag value goes to both queries below, so both sources are limited to the same
			// types.
			long type = 12295L;
			List<PoemItem> localItems = queryPoems(keyword, type);
			List<PoemItem> localResults = new LinkedList<PoemItem>();
			if (localItems != null) {
				for (PoemItem item : localItems) {
					// For a one-character key every chapter of its book contains the key in its
					// title or author only when it really does; the contains check still applies.
					if (item.title.contains(keyword) || item.author.contains(keyword)) {
						localResults.add(item);
					}
				}
			}

			List<BookChapter> results = GujiDatabase.getInstance().searchChapters(keyword, type);
			if (results != null && results.size() > 0) {
				for (BookChapter item : results) {
					// Skips ids already collected, so a chapter found by both sources appears
					// once.
					if (!containsId(localResults, item.id)) {
						PoemItem poem = new PoemItem();
						poem.id = item.id;
						poem.title = item.title;
						poem.author = item.author;
						poem.summary = item.summary;
						poem.type = item.type;
						localResults.add(poem);
					}
				}
				// Sorting happens only when the text search returned rows. Otherwise the
				// first-character order is kept.
				Collections.sort(localResults, new ScoreDescComparator(this));
			}

			return localResults;
		}

		/**
		 * Linear scan by id over the list built so far; a null list counts as not containing the
		 * id.
		 */
		private boolean containsId(List<PoemItem> list, int id) {
			if (list != null) {
				for (PoemItem item : list) {
					if (item.id == id) {
						return true;
					}
				}
			}

			return false;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			toggleKeyboard(false);

			List<PoemItem> results = (List<PoemItem>) result;
			// A null or empty result clears the existing list instead of replacing the reference,
			// so onItemClick keeps a valid list.
			if (results != null && results.size() != 0) {
				resultItems = results;
			} else {
				resultItems.clear();
			}

			// With results, the adapter is attached by setViewState and then filled and refreshed.
			if (resultItems.size() == 0) {
				setViewState(STATE_NONE);
			} else {
				setViewState(STATE_RESULT);
				resultAdapter.setResults(keyword, resultItems);
				resultAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 加载浏览历史记录
	 */
	private class HistoryLoadTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] params) {
			// Reads stored records off the main thread and turns each into a title-only row. It
			// returns null when there are none.
			List<HistoryStore.Record> records = HistoryStore.getRecords(SearchActivity.this);
			List<PoemItem> localRecords = null;
			if (records != null && records.size() > 0) {
				localRecords = new LinkedList<PoemItem>();
				for (HistoryStore.Record record : records) {
					PoemItem item = new PoemItem();
					item.id = record.id;
					item.title = record.title;
					item.author = "";
					item.summary = "";
					item.type = 0;
					localRecords.add(item);
				}
			}
			return localRecords;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			List<PoemItem> items = (List<PoemItem>) result;
			if (items != null && items.size() > 0) {
				historyItems = items;
			} else {
				historyItems.clear();
			}

			// Shows at most PAGE_SIZE history rows, without highlighting.
			historyAdapter.setItems(null, historyItems, PAGE_SIZE);
			historyAdapter.notifyDataSetChanged();

			// Showing the history state also decides whether the history heading is visible, from
			// the adapter count just set.
			setViewState(STATE_HISTORY);
		}
	}

	private class PrefixSearchTask extends AsyncTask {

		private String keyword;
		private List<PoemItem> items;
		private boolean needsQuery;

		public PrefixSearchTask(String key) {
			keyword = key;
			// items receives a copy of the cached entries in onPreExecute. The background thread
			// then reads its own list, not searchCache.entries, which another task may clear on
			// the main thread.
			items = new LinkedList<PoemItem>();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// 首字与缓存相同时直接复用缓存的结果, 否则需要重新查询
			String prefix = searchCache.prefix;
			// The cache is keyed by the first character only, because queryPoems loads the whole
			// list for that character's head index. For example, typing "ab" after "a" reuses the
			// list cached for "a" and only filters it. needsQuery is true when the database must be
			// queried and false when the cached entries were copied.
			if (!TextUtils.isEmpty(prefix) && (prefix.equals(keyword.substring(0, 1)))) {
				needsQuery = false;
				for (PoemItem item : searchCache.entries) {
					items.add(item);
				}
			} else {
				needsQuery = true;
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			List<PoemItem> localItems = null;
			if (needsQuery) {
				long type = 8199L;
				localItems = queryPoems(keyword, type);
				// Hands the unfiltered list to onProgressUpdate on the main thread so the cache is
				// written there and not from this worker thread.
				publishProgress(localItems);
			} else {
				localItems = items;
			}

			List<PoemItem> localResults = null;
			if (localItems != null && localItems.size() > 0) {
				// 如果关键字多于一个字, 则从本地查询结果中筛选出包含关键字的结果
				if (keyword.length() == 1) {
					localResults = localItems;
				} else {
					localResults = new LinkedList<PoemItem>();
					for (PoemItem item : localItems) {
						if (item.title.contains(keyword) || item.author.contains(keyword)) {
							localResults.add(item);
						}
					}
				}
			}
			return localResults;
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			// A null query result leaves the cache untouched, so the next keyword with the same
			// first character queries again.
			if (values[0] != null) {
				super.onProgressUpdate(values);
				List<PoemItem> localItems = (List<PoemItem>) values[0];
				// The cache now holds the full list for this first character, copied element by
				// element.
				searchCache.prefix = keyword.substring(0, 1);
				searchCache.entries.clear();
				for (PoemItem item : localItems) {
					searchCache.entries.add(item);
				}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// A search for an earlier keyword that finishes late shows nothing.
			if (!keyword.equals(SearchActivity.this.keyword)) {
				return;
			}
			List<PoemItem> items = (List<PoemItem>) result;
			if (items == null || items.size() == 0) {
				relationItems.clear();
			} else {
				relationItems = items;
			}

			// Shows at most PAGE_SIZE suggestions, while showRelations for a one-character key
			// later shows all of relationItems.
			relationAdapter.setItems(keyword, relationItems, PAGE_SIZE);
			relationAdapter.notifyDataSetChanged();

			setViewState(STATE_RELATION);
		}
	}

	// Runs a search for the author name stored in the tapped button's tag.
	private class HotAuthorClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			String author = (String)view.getTag();
			// Sets keyword without changing the box text, so no TextWatcher callback fires. The
			// author name then goes through the same path as the search key.
			keyword = author;
			showRelations(author);
			toggleKeyboard(false);
		}

	}
}
