/*
 * Tests SettingActivity under Robolectric: the font size buttons, the history toggle, and the rows
 * that open downloads, about, feedback, a store page and the share dialog. Font level and history
 * flag go through PreferenceStore; feedback requests are counted through
 * FeedbackAgent.feedbackRequests and toasts through ShadowToast, which setUp clears along with the
 * settings preferences file. Tests check both the stored values and how the screen shows them,
 * such as which button has the selected background.
 */
package com.kk.poem.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.RadioButton;
import android.widget.ToggleButton;

import com.kk.poem.TestSupport;
import com.kk.poem.provider.PreferenceStore;
import com.umeng.fb.FeedbackAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.kk.poem.TestSupport.string;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	private SettingActivity activity;

	@Before
	public void setUp() {
		FeedbackAgent.feedbackRequests.clear();
		ShadowToast.reset();
		// commit writes synchronously, so the activity built later sees the cleared file.
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().clear().commit();
	}

	private SettingActivity start() {
		activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		return activity;
	}

	private View view(String name) {
		// Resolves a view by its resource name within the activity's package.
		return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
	}

	/** Whether the view shows the selected look of a font size button. */
	private boolean selected(String name) {
		// Takes the solid colour of setting_small_selected as the selected look; a button counts
		// as selected when its background has that colour, whichever size it is.
		int selectedColor = ((GradientDrawable) activity.getDrawable(activity.getResources().getIdentifier(
				"setting_small_selected", "drawable", activity.getPackageName()))).getColor().getDefaultColor();
		return ((GradientDrawable) view(name).getBackground()).getColor().getDefaultColor() == selectedColor;
	}


	@Test
	public void choosingAFontSizeStoresItAndRedrawsTheButtons() {
		start();
		// With no stored level the medium button starts checked.
		assertTrue(((RadioButton) view("fontsize_radiobutton_medium_id")).isChecked());
		assertTrue(selected("fontsize_radiobutton_medium_id"));

		view("fontsize_radiobutton_big_id").performClick();

		assertEquals(3, PreferenceStore.getFontSize(activity));
		// A change shows a toast naming the new size.
		assertEquals(string("fontsize_change_big"), ShadowToast.getTextOfLatestToast());
		assertTrue(selected("fontsize_radiobutton_big_id"));
		// Selecting big redraws the others with the unselected look.
		assertFalse(selected("fontsize_radiobutton_medium_id"));
		assertFalse(selected("fontsize_radiobutton_small_id"));
	}

	@Test
	public void theToastComesOnlyOnARealChange() {
		PreferenceStore.setFontSize(RuntimeEnvironment.getApplication(), 3);
		start();
		assertTrue(((RadioButton) view("fontsize_radiobutton_big_id")).isChecked());
		assertTrue(selected("fontsize_radiobutton_big_id"));
		// Showing the stored level at start raises no toast.
		assertEquals(0, ShadowToast.shownToastCount());
		// the size is changed elsewhere (the reader's font popup) while this screen shows big
		PreferenceStore.setFontSize(activity, 1);

		// The stored level already equals small, so no toast follows: it tracks the stored value,
		// not the shown button, yet the buttons are still redrawn.
		view("fontsize_radiobutton_small_id").performClick();

		assertEquals(1, PreferenceStore.getFontSize(activity));
		assertEquals(0, ShadowToast.shownToastCount());
		assertTrue(selected("fontsize_radiobutton_small_id"));
		assertFalse(selected("fontsize_radiobutton_big_id"));
	}

	@Test
	public void theHistoryToggleShowsAndStoresItsState() {
		PreferenceStore.setRecordHistoryEnabled(RuntimeEnvironment.getApplication(), false);
		start();
		ToggleButton toggle = (ToggleButton) view("setting_record_history_togglebutton_id");
		// The toggle starts from the stored false.
		assertFalse(toggle.isChecked());

		// Each click flips the stored flag.
		toggle.performClick();
		assertTrue(PreferenceStore.isHistoryEnabled(activity));
		toggle.performClick();
		assertFalse(PreferenceStore.isHistoryEnabled(activity));
	}

	@Test
	public void theRowsOpenDownloadsFeedbackAndAbout() {
		start();
		view("setting_functionpackagedownload_button_id").performClick();
		assertEquals(DownloadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		view("setting_about_button_id").performClick();
		assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		view("setting_feedback_button_id").performClick();
		// Feedback goes through FeedbackAgent rather than an activity start.
		assertEquals(1, FeedbackAgent.feedbackRequests.size());
	}

	@Test
	public void guliOpensTheStorePageOrElseFeedback() {
		start();
		// With no activity able to show a market: URI, the rating row falls back to feedback.
		view("setting_guli_button_id").performClick();
		assertEquals(1, FeedbackAgent.feedbackRequests.size());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// an app store that shows app pages
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		// Registers an activity that handles VIEW intents for market: URIs, so the row can open
		// it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("market");
		ComponentName store = new ComponentName("store.example", "store.example.Details");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, filter);

		view("setting_guli_button_id").performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		// The URI names this app's package.
		assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), opened.getData());
		// The fallback does not run when the store page opens.
		assertEquals(1, FeedbackAgent.feedbackRequests.size());
	}

	@Test
	public void shareOpensTheDialogOnlyWithANetwork() {
		start();
		// With -1 instead of a connection type, the share row shows network_disabled and no
		// dialog.
		TestSupport.network(-1);
		view("setting_fenxiang_button_id").performClick();
		assertEquals(string("network_disabled"), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		TestSupport.network(ConnectivityManager.TYPE_WIFI);
		// With Wi-Fi the share dialog opens; tapping relative_weixin closes it and starts a
		// chooser.
		view("setting_fenxiang_button_id").performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(activity.getResources().getIdentifier("relative_weixin", "id", activity.getPackageName())).performClick();
		assertFalse(dialog.isShowing());

		// The chooser is started for a result.
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The wrapped send intent carries the app name as subject and the share text followed by a
		// download address.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(string("app_name"), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(string("share_content_friends") + " http://app.example/client/autodownload",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
