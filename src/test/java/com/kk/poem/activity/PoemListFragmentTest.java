/*
 * Tests the poem list screen under Robolectric: its first page of ten poems, the stage chooser,
 * paging at the end of the list, the filter summary toast, the last-read header and the toolbar
 * buttons. Each test saves a BookQuery, builds PoemListActivity and waits until the fragment's
 * poems list is set, since the rows arrive asynchronously. Adapter position 0 holds the last-read
 * header, so the helpers read poems from position 1 on and shift poem indexes by one.
 * DetailActivity.poemIds and the fragment's static flags are shared across tests and are reset
 * before use.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.poem.TestSupport;
import com.kk.poem.hdnj.R;
import com.kk.poem.provider.PreferenceStore;
import com.kk.poem.util.AppConfig;
import com.kk.poem.util.BookInfoLoader;
import com.kk.poem.util.BookmarkStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PoemListFragmentTest {

	/**
	 * These four are replaced by each call to open, so after a second open they point at the
	 * newest host.
	 */
	private ActivityController<PoemListActivity> controller;
	private PoemListActivity activity;
	private PoemListFragment fragment;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// Installs the test databases before each test; the poem ids asserted below come from
		// them.
		TestSupport.installDatabases();
		// AppConfig.chongshuSql is static, so it is set to the empty string here rather than left
		// with whatever an earlier test stored.
		AppConfig.chongshuSql = "";
		// A new set per test: the click assertions check which ids the list handed to
		// DetailActivity, and the last-read test checks their order.
		DetailActivity.poemIds = new LinkedHashSet<Integer>();
	}

	@Test
	public void showsAPageOfPoemsAndOpensOne() throws Exception {
		start(query("", "", ""));
		// The first page holds ten poems; the paging test grows this to 20 and then 21.
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), ids());
		// row(5) is the sixth poem, id 6, at adapter position 6 behind the header.
		View row = row(5);
		assertEquals("静夜思", ((TextView) row.findViewById(R.id.item_mingcheng)).getText().toString());
		assertEquals("[唐] 李白", ((TextView) row.findViewById(R.id.item_zuozhe)).getText().toString());
		assertEquals("床前明月光，疑是地上霜。", ((TextView) row.findViewById(R.id.item_zhaiyao)).getText().toString());

		// Adapter position 6 is again poem id 6, because position 0 is the header.
		list.performItemClick(null, 6, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(6, next.getIntExtra("_id", -1));
		// Opening a poem also adds every id the list shows to DetailActivity.poemIds.
		assertTrue(DetailActivity.poemIds.containsAll(ids()));
	}

	@Test
	public void theChosenStageFiltersTheListAndAllStagesStartAHeaderRowAtEachStage() throws Exception {
		start(query("", "", "初中"));
		// With 初中 saved only ids 14 to 18 match, and a single stage shows no stage header rows.
		assertEquals(Arrays.asList(14, 15, 16, 17, 18), ids());
		assertEquals("初中", text(R.id.jieduan_tv));
		assertEquals(Arrays.asList(), headers());

		// Entry 3 of the chooser is 高中, which holds ids 19 to 21.
		chooseStage(3);
		assertEquals(Arrays.asList(19, 20, 21), ids());
		assertEquals("高中", text(R.id.jieduan_tv));
		assertEquals(Arrays.asList(), headers());

		// Entry 0 clears the stage: the label goes empty and the list returns to the unfiltered
		// first page.
		chooseStage(0);
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), ids());
		assertEquals("", text(R.id.jieduan_tv));
		// the book's chapters (no stage) come before 小学
		assertEquals(Arrays.asList(0, 5), headers());
		// row(5) starts the second header group, and its stage label reads 小学.
		assertEquals("小学", ((TextView) row(5).findViewById(R.id.item_jieduan)).getText().toString());
		// Destroying the host saves the current filters, so the stored stage is now the empty one
		// chosen last.
		controller.destroy();
		assertEquals("", BookInfoLoader.load(activity).stage);
	}

	@Test
	public void theEndOfTheListLoadsTheNextPage() throws Exception {
		start(query("", "", ""));
		// Selecting the last row makes the fragment fetch ten more, giving 20.
		scrollToEnd(20);
		assertEquals(Arrays.asList(11, 12, 13, 14, 15, 16, 17, 18, 19, 20), ids().subList(10, 20));
		// Only 21 poems match the empty query, so the third page adds a single row.
		scrollToEnd(21);
	}

	@Test
	public void aFilterShowsItsSummaryForFiveSecondsAndMayFindNothing() throws Exception {
		start(query("唐", "李白", ""));
		// Dynasty 唐 with author 李白 leaves ids 6 and 9.
		assertEquals(Arrays.asList(6, 9), ids());
		TextView toast = (TextView) activity.findViewById(R.id.toast_text);
		// The summary shows dynasty and author joined by a slash.
		assertEquals("唐/李白", toast.getText().toString());
		assertEquals(View.VISIBLE, toast.getVisibility());
		// Advances the main looper's clock by five seconds so the delayed hide runs.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(View.GONE, toast.getVisibility());

		controller.destroy();
		// The author filter survives destroy through BookInfoLoader.
		assertEquals("李白", BookInfoLoader.load(activity).author);

		// a later host of the process has no last-read header
		open(query("宋", "李白", ""));
		// 宋 with 李白 matches nothing, so the empty view shows the no-result text.
		TextView empty = (TextView) activity.findViewById(R.id.emptyView);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(activity.getString(R.string.poems_no_result), empty.getText().toString());
	}

	@Test
	public void theHeaderShowsTheLastPoemReadAndOpensIt() throws Exception {
		AppConfig.BookRecord record = new AppConfig.BookRecord();
		record.id = 16;
		record.title = "水调歌头·明月几时有";
		record.author = "苏轼";
		record.content = "明月几时有？把酒问青天。";
		record.time = 1700000000000L;
		// Saved as the last-read record, which the header reads when the list starts.
		BookmarkStore.save(RuntimeEnvironment.getApplication(), record);
		// Font level 3 makes the header content use text_size_big, checked below.
		PreferenceStore.setFontSize(RuntimeEnvironment.getApplication(), 3);
		start(query("", "", ""));

		assertEquals(View.VISIBLE, activity.findViewById(R.id.read_layout).getVisibility());
		assertEquals(record.title, text(R.id.poem_name_tv));
		assertEquals("作者：苏轼", text(R.id.poem_author_tv));
		// The expected time is built with the same pattern and the default locale and time zone.
		assertEquals(new SimpleDateFormat("MM-dd-HH:mm").format(new Date(record.time)), text(R.id.lastreading_text_time));
		TextView content = (TextView) activity.findViewById(R.id.text_poem_content);
		assertEquals(record.content, content.getText().toString());
		assertEquals(activity.getResources().getDimension(R.dimen.text_size_big), content.getTextSize(), 0.01);

		// Position 0 is the header itself; clicking it opens its poem, id 16.
		list.performItemClick(null, 0, 0);
		assertEquals(16, shadowOf(activity).getNextStartedActivity().getIntExtra("_id", -1));
		// The header's poem goes into the ordered set first, ahead of the ten shown ids.
		assertEquals(Arrays.asList(16, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10), new ArrayList<Integer>(DetailActivity.poemIds));
	}

	@Test
	public void theButtonsOpenSearchTheStagesAndSettings() throws Exception {
		start(query("", "", ""));
		activity.findViewById(R.id.toSearch_btn).performClick();
		assertEquals(SearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		View stages = activity.findViewById(R.id.jieduan_spi);
		// The category button only shows the stage chooser; a tap on the chooser view hides it
		// again.
		activity.findViewById(R.id.toCategory_btn).performClick();
		assertEquals(View.VISIBLE, stages.getVisibility());
		stages.performClick();
		assertEquals(View.GONE, stages.getVisibility());

		activity.findViewById(R.id.more_btn).performClick();
		// popupWindow is read directly from the fragment; its settings entry closes it before
		// starting SettingActivity.
		assertTrue(fragment.popupWindow.isShowing());
		fragment.popupWindow.getContentView().findViewById(R.id.setting_btn).performClick();
		assertFalse(fragment.popupWindow.isShowing());
		assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Sets every field, leaving only dynasty, author and stage to vary; the others are empty
	 * strings rather than null.
	 */
	private static AppConfig.BookQuery query(String dynasty, String author, String stage) {
		AppConfig.BookQuery query = new AppConfig.BookQuery();
		query.dynasty = dynasty;
		query.author = author;
		query.category = "";
		query.type = "";
		query.tag = "";
		query.stage = stage;
		return query;
	}

	/** Starts the host as the process's first, which adds the last-read header. */
	private void start(AppConfig.BookQuery query) throws Exception {
		// Only the first fragment of a process adds the last-read header; each host starts as the first.
		for (String name : new String[] { "headerAdded", "paused" }) {
			// Both flags are private statics, so they are opened by reflection and set with a null
			// target.
			Field flag = PoemListFragment.class.getDeclaredField(name);
			flag.setAccessible(true);
			flag.set(null, false);
		}
		open(query);
	}

	/** Saves the filters, starts the host and waits for its first page. */
	private void open(AppConfig.BookQuery query) throws Exception {
		// The filters must be stored before the activity is built, as the fragment reads them when
		// it starts.
		BookInfoLoader.save(RuntimeEnvironment.getApplication(), query);
		// setup drives the activity through create, start and resume, so the fragment's views
		// exist afterward.
		controller = Robolectric.buildActivity(PoemListActivity.class).setup();
		activity = controller.get();
		// The fragment is attached to android.R.id.content.
		fragment = (PoemListFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		list = (ListView) activity.findViewById(R.id.poems_lsw);
		// poems stays null until the first page has loaded.
		TestSupport.waitFor(() -> fragment.poems != null);
	}

	/** Opens the stage chooser, taps its entry at this index and waits for the new first page. */
	private void chooseStage(int index) throws Exception {
		// The wait compares references, so it ends only when the fragment installs a new list
		// object for the chosen stage.
		final List<?> shown = fragment.poems;
		activity.findViewById(R.id.toCategory_btn).performClick();
		ViewGroup stages = (ViewGroup) activity.findViewById(R.id.jieduan_spi);
		// The chooser's children are its entries in order; entry 0 is the all-stages one.
		stages.getChildAt(index).performClick();
		assertEquals(View.GONE, stages.getVisibility());
		TestSupport.waitFor(() -> fragment.poems != shown);
	}

	/** The indexes of the poems that start a stage header row. */
	private List<Integer> headers() {
		List<Integer> headers = new ArrayList<Integer>();
		// Starts at 1 to skip the last-read header; view type 0 marks a row that opens a stage,
		// and i - 1 turns its adapter position into a poem index, so positions 1 and 6 give [0,
		// 5].
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItemViewType(i) == 0) {
				headers.add(i - 1);
			}
		}
		return headers;
	}

	private void scrollToEnd(final int size) throws Exception {
		// Selecting the last position scrolls the list to its end, which asks the fragment for the
		// next page.
		list.setSelection(list.getCount() - 1);
		// The wait holds until the loaded list reaches exactly this size.
		TestSupport.waitFor(() -> fragment.poems.size() == size);
	}

	/** The poem ids the list shows, below its header. */
	private List<Integer> ids() {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			// Each poem row's item is its Integer id.
			ids.add((Integer) list.getAdapter().getItem(i));
		}
		return ids;
	}

	/** The view of the poem at this index of the list. */
	private View row(int index) {
		// Adds one for the header; a null convertView makes the adapter build a fresh row.
		return list.getAdapter().getView(index + 1, null, list);
	}

	private String text(int id) {
		// Looks the view up in the whole activity, not in one row.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
