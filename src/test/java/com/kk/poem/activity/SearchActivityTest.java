/*
 * Tests SearchActivity under Robolectric: suggestions shown while typing, the full search with its
 * merged and ordered results, the history list and the empty-keyword hint. Typing starts a prefix
 * search into list_poem_relation; the search button or keyboard action fills list_poem_result
 * while text_search_loading shows. The searches run as AsyncTasks, so helpers wait for a new
 * adapter or for the loading view to hide. History goes through HistoryStore, whose static helper
 * is reset before each test.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.poem.TestSupport;
import com.kk.poem.db.guji.GujiDatabase;
import com.kk.poem.hdnj.R;
import com.kk.poem.provider.HistoryStore;
import com.kk.poem.util.StoragePath;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	/**
	 * Set by start.
	 */
	private SearchActivity activity;

	@Before
	public void setUp() throws Exception {
		TestSupport.installDatabases();
		// Opening a result passes the shown ids in, so the set starts empty.
		DetailActivity.poemIds = new LinkedHashSet<Integer>();
		// HistoryStore keeps its open helper in a static; the next one opens this test's database.
		Field helper = HistoryStore.class.getDeclaredField("helper");
		helper.setAccessible(true);
		helper.set(null, null);
	}

	@Test
	public void typingShowsMatchingPoemsAndOpensOne() throws Exception {
		start();
		// typed fast: the search for 李 ends after the one for 李白 and is not shown
		List<Runnable> searches = new ArrayList<Runnable>();
		// Holds each AsyncTask instead of running it, so the two searches can be finished out of
		// order.
		ShadowPausedAsyncTask.overrideExecutor(searches::add);
		EditText input = activity.findViewById(R.id.edit_search_input);
		input.setText("李");
		input.setText("李白");
		// null puts the default executor back before the held tasks run.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The newer search, for 李白, finishes first; the older one for 李 finishes later, yet the
		// list keeps 李白's poems.
		searches.get(1).run();
		searches.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		ListView relation = list(R.id.list_poem_relation);
		assertEquals(Arrays.asList(6, 9), ids(relation));
		// Position 1 is the second result, id 9; this list has no header row.
		View row = relation.getAdapter().getView(1, null, relation);
		assertEquals("望庐山瀑布", ((TextView) row.findViewById(R.id.text_title)).getText().toString());
		CharSequence author = ((TextView) row.findViewById(R.id.text_author)).getText();
		assertEquals("作者：李白", author.toString());
		// One ForegroundColorSpan colours part of the author line.
		assertEquals(1, ((Spanned) author).getSpans(0, author.length(), ForegroundColorSpan.class).length);

		// Opening a result hands the shown ids to DetailActivity in order and records the poem in
		// history.
		relation.performItemClick(null, 1, 1);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(9, next.getIntExtra("_id", -1));
		assertEquals(Arrays.asList(6, 9), new ArrayList<Integer>(DetailActivity.poemIds));
		assertEquals(9, HistoryStore.getRecords(activity).get(0).id);
	}

	@Test
	public void prefixSearchReusesTheBucketOfTheFirstCharacter() throws Exception {
		start();
		type("李");
		// The bucket for 李 holds ids 6, 9, 10, 18, 19 and 20.
		assertEquals(Arrays.asList(6, 9, 10, 18, 19, 20), ids(list(R.id.list_poem_relation)));
		// Without the database only the cached bucket of 李 can answer.
		GujiDatabase.getInstance().close();
		// With the database closed and its file deleted, any answer must come from memory.
		assertTrue(new File(StoragePath.rootDir + "dict/guji.db").delete());
		type("李清");
		// 李清 filters the cached bucket of 李, leaving id 19.
		assertEquals(Arrays.asList(19), ids(list(R.id.list_poem_relation)));
		type("杜甫");
		// 杜 has no cached bucket, so the list gets an adapter but no rows.
		assertEquals(0, list(R.id.list_poem_relation).getAdapter().getCount());
	}

	@Test
	public void fullSearchMergesBucketAndTextMatches() throws Exception {
		start();
		// 苏轼 is in the bucket of 苏 and in the text search: each poem once.
		activity.findViewById(R.id.button_author_1).performClick();
		waitForSearch();
		// Bucket and text matches are merged without duplicates.
		assertEquals(Arrays.asList(16, 21), ids(list(R.id.list_poem_result)));

		// 明月: a 词 (type 1) before a 诗 (type 0), though the database gives the 诗 first.
		type("明月");
		activity.findViewById(R.id.image_do_search).performClick();
		waitForSearch();
		// Type 1 sorts before type 0, so 16 comes before 6.
		assertEquals(Arrays.asList(16, 6), ids(list(R.id.list_poem_result)));

		type("无此诗句");
		((EditText) activity.findViewById(R.id.edit_search_input)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitForSearch();
		// No match shows the none text and hides the result list.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.text_search_none).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.list_poem_result).getVisibility());
	}

	@Test
	public void historyIsNewestFirstAndAtMostTwenty() throws Exception {
		for (int id = 1; id <= 25; id++) {
			// Adds 25 records, then record 3 again.
			HistoryStore.addRecord(RuntimeEnvironment.getApplication(), id, "诗" + id, "");
		}
		HistoryStore.addRecord(RuntimeEnvironment.getApplication(), 3, "诗3", "");
		start();
		ListView history = list(R.id.list_history);
		List<Integer> ids = ids(history);
		// Re-adding 3 moves it to the front, and the list keeps only the newest 20.
		assertEquals(20, ids.size());
		assertEquals(Arrays.asList(3, 25, 24), ids.subList(0, 3));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.text_history).getVisibility());

		// Position 1 is id 25, after 3.
		history.performItemClick(null, 1, 1);
		assertEquals(25, shadowOf(activity).getNextStartedActivity().getIntExtra("_id", -1));
	}

	@Test
	public void emptyKeywordAsksForOne() throws Exception {
		start();
		String hint = activity.getString(R.string.search_hint_text);
		// An empty field with the button shows the hint as a toast.
		activity.findViewById(R.id.image_do_search).performClick();
		assertEquals(hint, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// A single space counts as empty once trimmed.
		type(" ");
		((EditText) activity.findViewById(R.id.edit_search_input)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(hint, ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.findViewById(R.id.text_search_loading).getVisibility());
	}

	/** Starts the activity and waits for the history it loads on resume. */
	private void start() throws Exception {
		activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// History loads asynchronously on resume; its adapter appears once loaded.
		TestSupport.waitFor(() -> list(R.id.list_history).getAdapter() != null);
	}

	/** Types the text and waits for its prefix search to show its suggestions. */
	private void type(String text) throws Exception {
		final ListView relation = list(R.id.list_poem_relation);
		// Clearing the adapter first lets the wait tell the new suggestions from the old ones.
		relation.setAdapter(null);
		((EditText) activity.findViewById(R.id.edit_search_input)).setText(text);
		// Blank text starts no prefix search, so there is nothing to wait for.
		if (text.trim().length() > 0) {
			TestSupport.waitFor(() -> relation.getAdapter() != null);
		}
	}

	private void waitForSearch() throws Exception {
		// Waits until the loading view is hidden again after a search.
		TestSupport.waitFor(() -> activity.findViewById(R.id.text_search_loading).getVisibility() == View.GONE);
	}

	private ListView list(int id) {
		return (ListView) activity.findViewById(id);
	}

	private static List<Integer> ids(ListView list) {
		ListAdapter adapter = list.getAdapter();
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Every adapter item is a SearchActivity.PoemItem.
			ids.add(((SearchActivity.PoemItem) adapter.getItem(i)).id);
		}
		return ids;
	}
}
