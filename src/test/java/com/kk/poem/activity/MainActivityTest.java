/*
 * Tests MainActivity's chapter menu, its bookmark resume and its back-key exit, plus
 * VerticalTextView's colouring. Chapters come from the databases installed in setUp and load into
 * a HorListView asynchronously, so showMenu polls until the list has children. Each column holds
 * vertical titles of one TextView per character, read back by title(). In the data shown here, two
 * short chapter names share a column while a long one sits alone. Tapping a title opens FBReader
 * with the chapter's BookId and name, and loading the menu fills the static FBReader.idlist with
 * the chapter ids.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kk.poem.TestSupport;
import com.kk.poem.util.AppConfig;
import com.kk.poem.util.BookInfoLoader;
import com.kk.poem.util.BookmarkStore;
import com.kk.poem.view.HorListView;
import com.kk.poem.view.VerticalTextView;

import org.geometerplus.android.fbreader.FBReader;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.kk.poem.TestSupport.view;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.installDatabases();
		// idlist is static; clearing it means the size check below sees only this test's chapters.
		FBReader.idlist = null;
	}

	@Test
	public void logoLoadsTheChaptersAndATitleOpensTheReader() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, view(activity, "logo_img").getVisibility());
		assertEquals(View.GONE, view(activity, "btn_setting").getVisibility());
		// With no bookmark, the activity starts nothing on launch and waits for the logo tap.
		assertNull(shadowOf(activity).peekNextStartedActivity());

		view(activity, "logo_img").performClick();
		HorListView list = showMenu(activity);
		assertEquals(View.GONE, view(activity, "logo_img").getVisibility());
		// Loading the chapters fills idlist with all 21 ids, starting at 1.
		assertEquals(21, FBReader.idlist.size());
		assertEquals(Integer.valueOf(1), FBReader.idlist.iterator().next());
		// Five chapter titles of eight characters or more: one title a column, 21 columns.
		assertEquals("上古天真论篇第一", title(list.getChildAt(0), "chapter_name"));
		assertEquals("四气调神大论篇第二", title(list.getChildAt(1), "chapter_name"));
		ProgressBar progress = (ProgressBar) view(activity, "my_progress");
		// Progress is the share of the 21 columns laid out, in whole percent: five columns on
		// screen would give 100 * 5 / 21 = 23.
		assertEquals(100 * list.getChildCount() / 21, progress.getProgress());

		// Tapping a title opens FBReader with that chapter's BookId and name.
		view(list.getChildAt(1), "chapter_name").performClick();
		Intent reader = shadowOf(activity).getNextStartedActivity();
		assertEquals(FBReader.class.getName(), reader.getComponent().getClassName());
		assertEquals(2, reader.getIntExtra("BookId", -1));
		assertEquals("四气调神大论篇第二", reader.getStringExtra("c_name"));

		int before = progress.getProgress();
		// Dragging leftwards by 280 px scrolls later columns in, so progress rises and the first
		// column changes.
		drag(list, 300, 20);
		assertTrue(progress.getProgress() > before);
		assertFalse("上古天真论篇第一".equals(title(list.getChildAt(0), "chapter_name")));

		view(activity, "btn_setting").performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void twoTitlesAColumnUnlessThreeAreLongTheOddOneAlone() throws Exception {
		// Saving a query with a stage changes which chapters the menu lists.
		AppConfig.BookQuery query = new AppConfig.BookQuery();
		query.stage = "初中";
		BookInfoLoader.save(RuntimeEnvironment.getApplication(), query);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		view(activity, "logo_img").performClick();
		HorListView list = showMenu(activity);
		// These chapters fill three columns: two titles in the first, and the odd title alone in
		// the last with an empty second title.
		assertEquals(3, list.getChildCount());
		assertEquals("春望", title(list.getChildAt(0), "chapter_name"));
		assertEquals("过故人庄", title(list.getChildAt(0), "chapter_name_second"));
		assertEquals("陋室铭", title(list.getChildAt(2), "chapter_name"));
		assertEquals("", title(list.getChildAt(2), "chapter_name_second"));
		// The second title of a column opens its own chapter, here BookId 15.
		view(list.getChildAt(0), "chapter_name_second").performClick();
		Intent reader = shadowOf(activity).getNextStartedActivity();
		assertEquals(15, reader.getIntExtra("BookId", -1));
		assertEquals("过故人庄", reader.getStringExtra("c_name"));
		// the odd one in a recycled column keeps nothing of the second title it showed
		View recycled = list.getAdapter().getView(2, list.getChildAt(0), list);
		assertEquals("", title(recycled, "chapter_name_second"));
		assertFalse(view(recycled, "chapter_name_second").hasOnClickListeners());

		query.stage = "高中";
		BookInfoLoader.save(RuntimeEnvironment.getApplication(), query);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		view(activity, "logo_img").performClick();
		list = showMenu(activity);
		assertEquals(3, list.getChildCount());
		// With this stage the long title takes a column by itself and its second title view is
		// hidden.
		assertEquals("雨霖铃·寒蝉凄切", title(list.getChildAt(1), "chapter_name"));
		assertEquals(View.GONE, view(list.getChildAt(1), "chapter_name_second").getVisibility());
	}

	@Test
	public void aTitleDrawsItsCharactersBlackOrInTheColourSet() {
		VerticalTextView title = new VerticalTextView(RuntimeEnvironment.getApplication());
		title.setText("春晓");
		// Each character is a child TextView; before setCharColor they are black.
		assertEquals(Color.BLACK, ((TextView) title.getChildAt(1)).getCurrentTextColor());
		title.setCharColor(Color.RED);
		// The colour takes effect when the text is set, so setText runs again after setCharColor.
		title.setText("春晓");
		assertEquals(Color.RED, ((TextView) title.getChildAt(1)).getCurrentTextColor());
	}

	@Test
	public void resumeAtTheBookmarkBeforeTheLastRecordUnlessOpenedWithAnId() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// A saved record makes the activity open the reader at it on launch, skipping the logo,
		// with back_detail hidden.
		BookmarkStore.save(context, record(3));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(3, shadowOf(activity).getNextStartedActivity().getIntExtra("BookId", -1));
		assertEquals(View.GONE, view(activity, "logo_img").getVisibility());
		assertEquals(View.GONE, view(activity, "back_detail").getVisibility());
		view(activity, "btn_setting").performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		showMenu(activity);

		// A bookmark added with addBookmark wins over the saved record, so the reader opens at 2.
		BookmarkStore.addBookmark(context, record(2));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra("BookId", -1));

		// An "_id" extra stops the automatic open; back_detail then opens the reader at that id.
		activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("_id", 4)).setup().get();
		assertNull(shadowOf(activity).peekNextStartedActivity());
		view(activity, "back_detail").performClick();
		assertEquals(4, shadowOf(activity).getNextStartedActivity().getIntExtra("BookId", -1));
	}

	@Test
	public void backTwiceWithinTwoSecondsLeaves() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.onBackPressed();
		// The first press only shows the exitApp toast.
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(activity.getResources().getIdentifier("exitApp", "string",
				activity.getApplicationContext().getPackageName())), ShadowToast.getTextOfLatestToast());
		// The app reads the wall clock, which Robolectric's looper clock does not move.
		Thread.sleep(2100);
		// After more than two seconds a press counts as a first press again, and only the next
		// press within two seconds finishes.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	private static AppConfig.BookRecord record(int id) {
		AppConfig.BookRecord record = new AppConfig.BookRecord();
		record.id = id;
		// The title is set to an empty string rather than left null.
		record.title = "";
		return record;
	}

	/** Waits until the chapters fill the menu list. */
	private static HorListView showMenu(Activity activity) throws Exception {
		// Both the list and the settings button must be visible once the menu shows.
		final HorListView list = (HorListView) view(activity, "menu_list");
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.VISIBLE, view(activity, "btn_setting").getVisibility());
		// The chapters load off the main thread, so the list stays empty until they arrive.
		TestSupport.waitFor(() -> list.getChildCount() > 0);
		return list;
	}

	/** The text of a vertical title: one TextView a character. */
	private static String title(View column, String name) {
		ViewGroup title = (ViewGroup) view(column, name);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < title.getChildCount(); i++) {
			text.append(((TextView) title.getChildAt(i)).getText());
		}
		return text.toString();
	}

	private static void drag(View view, float fromX, float toX) {
		long down = SystemClock.uptimeMillis();
		dispatch(view, down, MotionEvent.ACTION_DOWN, fromX);
		// Moves go every 20 px leftwards: from 300 to 20 that is 14 moves at 300, 280 and so on
		// down to 40, then the up at 20.
		for (float x = fromX; x > toX; x -= 20) {
			dispatch(view, down, MotionEvent.ACTION_MOVE, x);
		}
		dispatch(view, down, MotionEvent.ACTION_UP, toX);
		// Two seconds on the looper clock let any fling scrolling settle before progress is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
	}

	private static void dispatch(View view, long downTime, int action, float x) {
		// Each event gets the current time and a fixed y of 100, and it is recycled once
		// dispatched.
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, 100, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
