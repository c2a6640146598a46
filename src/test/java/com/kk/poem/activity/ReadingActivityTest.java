/*
 * Tests ReadingActivity, the chapter reader, under Robolectric: how a chapter's text is cut into
 * ViewPager pages, the bookmark button, the page menu's navigation, the font size popup and the
 * translation mode. open builds the activity from _id, is_yuanwen and c_name extras, waits for the
 * chapter content and the pager adapter, then drains the main looper so pages get built. Pages are
 * found by their page_num text rather than by child index, since the pager holds only the pages
 * around the current one. setUp clears the static selectedIds and the stored bookmark shared
 * between tests.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.kk.poem.TestSupport;
import com.kk.poem.hdnj.R;
import com.kk.poem.provider.PreferenceStore;
import com.kk.poem.util.AppConfig;
import com.kk.poem.util.BookmarkStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.LinkedHashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReadingActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.installDatabases();
		AppConfig.chongshuSql = "";
		// selectedIds is static and the menu test waits for it to fill, so each test starts from
		// an empty set.
		ReadingActivity.selectedIds = new LinkedHashSet<Integer>();
		// A bookmark left by another test would change the button's starting drawable.
		BookmarkStore.removeBookmark(RuntimeEnvironment.getApplication());
	}

	@Test
	public void chapterIsPagedWithItsTitleAndSavedAsLastRead() throws Exception {
		ReadingActivity activity = open(1, true);
		String text = activity.poemInfo.content;
		// More than 350 characters needs three pages: 150, then 200, then the rest.
		assertTrue(text.length() > 350);
		ViewPager pager = activity.findViewById(R.id.vPage);
		assertEquals(3, pager.getAdapter().getCount());
		View first = page(pager, 0);
		// In original mode the title comes from the chapter's data, not from the c_name extra.
		assertEquals("上古天真论篇第一", text(first, R.id.chapter_name));
		assertEquals(text.substring(0, 150), text(first, R.id.reading_txt));
		assertEquals(text.substring(150, 350), text(page(pager, 1), R.id.reading_txt));
		// Page 2 is outside the pager's built window until it becomes current; idling builds it.
		pager.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(text.substring(350), text(page(pager, 2), R.id.reading_txt));
		// Opening a chapter records it as the last read.
		assertEquals(1, BookmarkStore.getLastRecord(activity).id);
		// chapterContent is loaded in original mode too, and its text differs from
		// poemInfo.content.
		assertTrue(activity.chapterContent.text.startsWith("从前的黄帝"));
	}

	@Test
	public void pagesTake150Then200CharactersAndTheLastTakesTheRest() throws Exception {
		ReadingActivity activity = open(1, true);
		// Pairs of text length and page count: one page up to 150 characters, a second up to 350,
		// then one more per 200. For 551, 150 + 200 + 200 leaves 1, so four pages; even an empty
		// text keeps one page.
		int[][] lengthAndPages = {{0, 1}, {150, 1}, {151, 2}, {350, 2}, {351, 3}, {550, 3}, {551, 4}};
		for (int[] c : lengthAndPages) {
			// The inner adapter is built straight from a string, without the activity's chapter.
			assertEquals("length " + c[0], c[1], activity.new ReadingPagerAdapter(chars(c[0])).getCount());
		}
		String text = chars(600);
		ReadingActivity.ReadingPagerAdapter adapter = activity.new ReadingPagerAdapter(text);
		FrameLayout container = new FrameLayout(activity);
		// Page index 2 covers characters 350 to 549.
		assertEquals(text.substring(350, 550), text((View) adapter.instantiateItem(container, 2), R.id.reading_txt));
		View last = (View) adapter.instantiateItem(container, 3);
		// The last page takes what is left, 50 characters from 550; the shown page numbers are
		// one-based.
		assertEquals(text.substring(550), text(last, R.id.reading_txt));
		assertEquals("4", text(last, R.id.page_num));
		// Without an _id extra the reader finishes during create.
		assertTrue(Robolectric.buildActivity(ReadingActivity.class, new Intent()).create().get().isFinishing());
	}

	@Test
	public void bookmarkTogglesAndShowsWhenTheChapterOpensAgain() throws Exception {
		ReadingActivity activity = open(2, true);
		View mark = page(activity.<ViewPager>findViewById(R.id.vPage), 0).findViewById(R.id.btn_mark);
		// While no bookmark is stored the button shows bookmarrk_pressed; storing one switches it
		// to bookmarrk_normal.
		assertEquals(R.drawable.bookmarrk_pressed, shadowOf(mark.getBackground()).getCreatedFromResId());
		mark.performClick();
		assertEquals(2, BookmarkStore.getBookmark(activity).id);
		assertEquals(R.drawable.bookmarrk_normal, shadowOf(mark.getBackground()).getCreatedFromResId());
		// A second tap removes the bookmark and clears isBookmarked.
		mark.performClick();
		assertNull(BookmarkStore.getBookmark(activity));
		assertFalse(activity.isBookmarked);
		// A third tap stores the bookmark again, so the reopened chapter starts bookmarked.
		mark.performClick();
		ReadingActivity again = open(2, true);
		assertTrue(again.isBookmarked);
		// Pages built for a bookmarked chapter, here the second one, draw the stored state.
		mark = page(again.<ViewPager>findViewById(R.id.vPage), 1).findViewById(R.id.btn_mark);
		assertEquals(R.drawable.bookmarrk_normal, shadowOf(mark.getBackground()).getCreatedFromResId());
	}

	@Test
	public void pageMenuOpensNeighboursMenuAndTranslation() throws Exception {
		ReadingActivity activity = open(2, true);
		// selectedIds fills asynchronously after opening; its first id is 1 in the test data.
		TestSupport.waitFor(() -> ReadingActivity.selectedIds.size() > 0);
		assertEquals(1, (int) ReadingActivity.selectedIds.iterator().next());
		String[][] expected = {{"pre_btn", "1"}, {"next_btn", "3"}, {"menu_btn", "2"}, {"transer_btn", "2"}};
		for (String[] button : expected) {
			// Each tap finishes the activity, so every button gets a freshly opened reader.
			activity = open(2, true);
			menuButton(activity, button[0]).performClick();
			Intent next = shadowOf(activity).getNextStartedActivity();
			// Previous and next lead to chapters 1 and 3; the menu and translation buttons pass
			// the current chapter 2.
			assertEquals(button[0], Integer.parseInt(button[1]), next.getIntExtra("_id", 0));
			assertTrue(activity.isFinishing());
			if (button[0].equals("menu_btn")) {
				assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
			} else if (button[0].equals("transer_btn")) {
				// The translation button opens the same chapter in translation mode, with its
				// chapter name and the in_from_bottom enter animation.
				assertFalse(next.getBooleanExtra("is_yuanwen", true));
				assertEquals("四气调神大论篇第二", next.getStringExtra("c_name"));
				assertEquals(R.anim.in_from_bottom, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
			}
		}
		// a chapter outside the stored list has no next one
		ReadingActivity.selectedIds = new LinkedHashSet<Integer>(Arrays.asList(5, 6));
		// Chapter 2 is absent from the ids 5 and 6, so next sends -1 as its id.
		activity = open(2, true);
		menuButton(activity, "next_btn").performClick();
		assertEquals(-1, shadowOf(activity).getNextStartedActivity().getIntExtra("_id", 0));
	}

	@Test
	public void fontSizePopupStoresTheLevelAndResizesBuiltPages() throws Exception {
		// Level 2 is stored first, so the reader opens at medium.
		PreferenceStore.setFontSize(RuntimeEnvironment.getApplication(), 2);
		ReadingActivity activity = open(1, true);
		ViewPager pager = activity.findViewById(R.id.vPage);
		// Each row: radio button id, stored level, expected text size as getTextSize reports it.
		int[][] levelAndSp = {{R.id.fontsize_radiobutton_small_id, 1, PreferenceStore.FONT_SMALL},
				{R.id.fontsize_radiobutton_big_id, 3, PreferenceStore.FONT_LARGE},
				{R.id.fontsize_radiobutton_medium_id, 2, PreferenceStore.FONT_MEDIUM}};
		for (int[] c : levelAndSp) {
			// The popup is reopened through the page menu on every pass, and the latest popup
			// shown is the font one.
			menuButton(activity, "font_btn").performClick();
			PopupWindow fontPopup = latestPopup();
			fontPopup.getContentView().findViewById(c[0]).performClick();
			assertEquals(c[1], PreferenceStore.getFontSize(activity));
			// Both built pages change size, not only the current one.
			for (int i = 0; i < 2; i++) {
				assertEquals(c[2], ((TextView) page(pager, i).findViewById(R.id.reading_txt)).getTextSize(), 0.01f);
			}
		}
	}

	@Test
	public void translationModeKeepsTheTranslationAndCloseReturnsToTheOriginal() throws Exception {
		ReadingActivity activity = open(1, false);
		// In translation mode the test also waits for poemInfo, which open does not wait for.
		TestSupport.waitFor(() -> activity.poemInfo != null);
		ViewPager pager = activity.findViewById(R.id.vPage);
		String translation = activity.chapterContent.text;
		// The translation is longer than 550 characters, hence four pages.
		assertEquals(4, pager.getAdapter().getCount());
		View first = page(pager, 0);
		// Here the chapter name is taken from the c_name extra.
		assertEquals("章名", text(first, R.id.chapter_name));
		assertEquals(translation.substring(0, 150), text(first, R.id.reading_txt));
		// Translation pages use a plain white background and hide the bookmark button.
		assertEquals(Color.WHITE, ((ColorDrawable) first.getBackground()).getColor());
		assertEquals(View.GONE, first.findViewById(R.id.btn_mark).getVisibility());
		first.performClick();
		// Tapping a translation page opens no menu popup.
		assertNull(latestPopup());
		// back_detail returns to the original text of chapter 1 with the out_to_bottom exit
		// animation and finishes the reader.
		first.findViewById(R.id.back_detail).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(1, next.getIntExtra("_id", 0));
		assertTrue(next.getBooleanExtra("is_yuanwen", true));
		assertEquals(R.anim.out_to_bottom, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
		assertTrue(activity.isFinishing());
	}

	/** Starts the reader on a chapter and waits until the chapter and its translation are in. */
	private static ReadingActivity open(int id, boolean original) throws Exception {
		// c_name is always 章名 here; only translation mode shows it.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadingActivity.class)
				.putExtra("_id", id).putExtra("is_yuanwen", original).putExtra("c_name", "章名");
		ReadingActivity activity = Robolectric.buildActivity(ReadingActivity.class, intent).setup().get();
		// Both the chapter text and the pager adapter are set asynchronously, so the wait needs
		// both.
		TestSupport.waitFor(() -> activity.chapterContent != null
				&& activity.<ViewPager>findViewById(R.id.vPage).getAdapter() != null);
		// Runs work posted to the main looper so the pager builds its first pages.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Taps the first page to open the page menu and returns one of its buttons. */
	private static View menuButton(ReadingActivity activity, String name) {
		// A tap on page 0 opens the page menu as a PopupWindow.
		page(activity.<ViewPager>findViewById(R.id.vPage), 0).performClick();
		View menu = latestPopup().getContentView();
		// Resolves the button's resource id from its name in the app's package.
		return menu.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
	}

	private static PopupWindow latestPopup() {
		// Robolectric records the most recent PopupWindow shown; it is null when none has been.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static View page(ViewPager pager, int position) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			// page_num shows one-based numbers, so position 0 matches "1".
			if (text(child, R.id.page_num).equals(String.valueOf(position + 1))) {
				return child;
			}
		}
		// Fails when the page is not among the pager's built children.
		throw new AssertionError("no page " + position);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String chars(int count) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < count; i++) {
			// Repeats a to z, so character 27 is 'b' and neighbouring slices differ.
			builder.append((char) ('a' + i % 26));
		}
		return builder.toString();
	}
}
