/*
 * Drives DetailActivity through Robolectric. It uses the poem databases installed by TestSupport,
 * plus the zhujie and shangxi package databases copied in before each test. The helpers open a
 * poem by its "_id" extra, then block until the poem and the background entry loads have finished
 * and the main looper has delivered their results. Swipes are built as raw touch sequences sent
 * through dispatchTouchEvent. With these, the tests check tab changes, moving to neighbouring
 * poems with their transition animations, the one-time overlay, bookmarks and sharing.
 */
package com.kk.poem.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kk.poem.TestSupport;
import com.kk.poem.hdnj.R;
import com.kk.poem.provider.PreferenceStore;
import com.kk.poem.util.BookmarkStore;
import com.kk.poem.util.StoragePath;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

	/**
	 * The expected body of poem 6; the content view shows it with one more trailing newline.
	 */
	private static final String JINGYESI = "床前明月光，疑是地上霜。\n举头望明月，低头思故乡。";

	@Before
	public void setUp() throws Exception {
		TestSupport.installDatabases();
		// Both files are copied from target/packages over any copy left by an earlier test, so
		// each test starts with both entry databases present.
		for (String name : new String[] {"zhujie.db", "shangxi.db"}) {
			Files.copy(new File("target/packages/" + name).toPath(), new File(StoragePath.rootDir + "dict/" + name).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
		// poemIds is static and lists the ids the vertical swipes move between; a new empty set
		// keeps ids added by one test out of the next.
		DetailActivity.poemIds = new LinkedHashSet<Integer>();
		// The overlay test clears these preferences to see the overlay; every other test starts
		// with the flag set to true, committed synchronously so the activity reads it on create.
		RuntimeEnvironment.getApplication().getSharedPreferences(DetailActivity.PREF_NAME_ONESHOW, Context.MODE_PRIVATE).edit()
				.putBoolean(DetailActivity.KEY_IS_SHOW, true).commit();
	}

	@Test
	public void poemFromTheDatabaseShowsAtTheStoredSizeAndBackCloses() throws Exception {
		// Font size 3 is expected to map to the text_size_big dimension checked below.
		PreferenceStore.setFontSize(RuntimeEnvironment.getApplication(), 3);
		DetailActivity activity = open(6);
		ViewGroup title = activity.findViewById(R.id.poem_name_tv);
		// The title is a view group with one TextView a character, so the three-character title
		// has three children and the middle one holds the second character.
		assertEquals(3, title.getChildCount());
		assertEquals("夜", ((TextView) title.getChildAt(1)).getText().toString());
		TextView content = activity.findViewById(R.id.text_poem_content);
		assertEquals(JINGYESI + "\n", content.getText().toString());
		assertEquals(activity.getResources().getDimension(R.dimen.text_size_big), content.getTextSize(), 0.01f);
		// Opening a poem records it as the last bookmark record, so its id reads back as 6.
		assertEquals(6, BookmarkStore.getLastRecord(activity).id);
		activity.findViewById(R.id.image_back).performClick();
		assertTrue(activity.isFinishing());
		// An intent without the "_id" extra makes the activity finish during create.
		assertTrue(Robolectric.buildActivity(DetailActivity.class, new Intent()).create().get().isFinishing());
	}

	@Test
	public void horizontalFlingsWalkTheTabsOnceEnabled() throws Exception {
		// Built without open() so that the 500 ms idle has not passed yet and the first swipe
		// below is ignored.
		DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, intent(8)).setup().get();
		loaded(activity);
		TextView content = activity.findViewById(R.id.text_poem_content);
		String poem = content.getText().toString();
		fling(activity, 200, 0);
		assertEquals(poem, content.getText().toString());
		// After 500 ms on the looper clock the same swipe is acted on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Positive dx walks forward one tab a swipe; the fourth swipe repeats the third text
		// because the last tab has nothing past it.
		String[] tabs = {"鹳雀楼：旧址", activity.getString(R.string.empty_yiwen), "前两句写登楼所见", "前两句写登楼所见"};
		for (String tab : tabs) {
			fling(activity, 200, 0);
			assertTrue(tab, content.getText().toString().startsWith(tab));
		}
		// Negative dx walks back: two swipes reach the first entry tab, the third returns to the
		// poem and the fourth stays there.
		String[] back = {activity.getString(R.string.empty_yiwen), "鹳雀楼：旧址", poem, poem};
		for (String tab : back) {
			fling(activity, -200, 0);
			assertTrue(tab, content.getText().toString().startsWith(tab));
		}
		// Without the zhujie database its tab shows exactly the empty_zhujie text instead of an
		// entry.
		new File(StoragePath.rootDir + "dict/zhujie.db").delete();
		activity = open(8);
		fling(activity, 200, 0);
		assertEquals(activity.getString(R.string.empty_zhujie), ((TextView) activity.findViewById(R.id.text_poem_content)).getText().toString());
	}

	@Test
	public void verticalFlingsOpenTheNeighboursOrTellTheEnd() throws Exception {
		// The order of poemIds decides the neighbours: 6 comes before 7 and 8 after it.
		DetailActivity.poemIds.addAll(Arrays.asList(6, 7, 8));
		// Each row is start id, vertical swipe in pixels, expected next id and expected enter
		// animation; for example 7 with dy -200, an upward swipe, starts 8 sliding in from the
		// bottom.
		int[][] startFlingAndNext = {{7, -200, 8, R.anim.in_from_bottom}, {7, 200, 6, R.anim.in_from_top}};
		for (int[] c : startFlingAndNext) {
			DetailActivity activity = open(c[0]);
			fling(activity, 0, c[1]);
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(c[2], next.getIntExtra("_id", 0));
			assertEquals(c[3], shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
			assertTrue(activity.isFinishing());
		}
		// At either end of poemIds a swipe only toasts: down from 6 shows last_poem, up from 8
		// shows first_poem, and that last case starts nothing and stays open.
		DetailActivity first = open(6);
		fling(first, 0, 200);
		assertEquals(first.getString(R.string.last_poem), ShadowToast.getTextOfLatestToast());
		DetailActivity last = open(8);
		fling(last, 0, -200);
		assertEquals(last.getString(R.string.first_poem), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(last).getNextStartedActivity());
		assertFalse(last.isFinishing());
	}

	@Test
	public void overlayShowsUntilTappedOnce() throws Exception {
		// Clearing the one-show preferences brings the overlay back for this test.
		RuntimeEnvironment.getApplication().getSharedPreferences(DetailActivity.PREF_NAME_ONESHOW, Context.MODE_PRIVATE).edit().clear().commit();
		DetailActivity activity = open(6);
		View overlay = activity.findViewById(R.id.oneView);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		overlay.performClick();
		assertEquals(View.GONE, overlay.getVisibility());
		// A second opening after the tap keeps the overlay hidden, so the tap is remembered across
		// activities.
		assertEquals(View.GONE, open(6).findViewById(R.id.oneView).getVisibility());
	}

	@Test
	public void shareSendsTheTitleContentAndLink() throws Exception {
		DetailActivity activity = open(6);
		// The share icon shows a dialog of targets; clicking one of its rows dismisses the dialog
		// and starts a chooser around an ACTION_SEND intent.
		activity.findViewById(R.id.uselessid_share).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.relative_weixin).performClick();
		assertFalse(dialog.isShowing());
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("静夜思", send.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// Only the prefix up to the token parameter is fixed; the token value is not checked.
		assertTrue(text, text.startsWith(activity.getString(R.string.share_content) + " http://poem-service.example/client/poemdownload?id=6&token="));
	}

	private static Intent intent(int id) {
		return new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("_id", id);
	}

	/** Starts the screen on a poem, waits for the poem and its three entries, and lets flings through. */
	private static DetailActivity open(int id) throws Exception {
		DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, intent(id)).setup().get();
		loaded(activity);
		// The 500 ms idle passes the delay after which swipes are acted on, as the tab test shows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return activity;
	}

	/** Waits for the poem, then for the entry loads it starts on the background threads. */
	private static void loaded(DetailActivity activity) throws Exception {
		// Waiting on poemInfo first matters because the entry loads start after the poem is read;
		// checking the executor earlier could find it idle before they are queued.
		TestSupport.waitFor(() -> activity.poemInfo != null);
		ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// The pool counts as idle only when no task runs and none waits, so every entry load has
		// finished its background part.
		TestSupport.waitFor(() -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty());
		// Running the main looper delivers the results the finished tasks posted, so the views
		// hold their text.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A quick swipe from the middle of the screen by dx, dy pixels. */
	private static void fling(DetailActivity activity, float dx, float dy) {
		// All three events share the down time t and cover dx, dy in 20 ms; a 200 px swipe moves
		// at 10 px per ms.
		long t = SystemClock.uptimeMillis();
		float x = 160;
		float y = 240;
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A single midway move gives the gesture handling a sample between the down and the up.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}
}
