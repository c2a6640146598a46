/*
 * Tests AboutActivity against Umeng agents that expose static records and canned answers. The
 * records are checks, shownDialogs and events; the answers come from setUpdateAnswer and
 * setConfigParam. Because that state is static, setUp clears the records and resets listeners, and
 * tearDown puts back the config parameter and the default answer. Each test calls start before
 * view, since view looks ids up on the started activity.
 */
package com.kk.poem.activity;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.kk.poem.TestSupport;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UpdateResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.kk.poem.TestSupport.string;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	private AboutActivity activity;

	@Before
	public void setUp() {
		UmengUpdateAgent.setUpdateListener(null);
		UmengUpdateAgent.setDialogListener(null);
		// Answer 1 with no response is the default; with the online parameter on, it shows the
		// no-update toast.
		UmengUpdateAgent.setUpdateAnswer(1, null);
		UmengUpdateAgent.checks.clear();
		UmengUpdateAgent.shownDialogs.clear();
		MobclickAgent.events.clear();
		// Toast counts start at zero for each test, which the count of two below relies on.
		ShadowToast.reset();
	}

	@After
	public void tearDown() {
		// The parameter is static, so it is cleared so that later tests see it off.
		MobclickAgent.setConfigParam("open_umeng_upgrade", null);
		UmengUpdateAgent.setUpdateListener(null);
		UmengUpdateAgent.setDialogListener(null);
		UmengUpdateAgent.setUpdateAnswer(1, null);
	}

	private AboutActivity start() {
		activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		return activity;
	}

	private TextView view(String name) {
		return (TextView) activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
	}


	/** Clicks the update button and lets the answer arrive. */
	private void checkUpdate() {
		view("button_check_update").performClick();
		// Idling runs posted work, so the answer's toasts and dialogs exist before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsTheVersionOfThisApp() {
		start();
		// PoemApplication read it from the manifest at start
		assertEquals("v1.0", view("version_tv_id").getText().toString());
	}

	@Test
	public void theUpdateButtonAsksOnlyWithANetwork() {
		start();
		TestSupport.network(-1);
		checkUpdate();
		assertEquals(string("about_without_network"), ShadowToast.getTextOfLatestToast());
		// Without a network, no check is recorded at all.
		assertEquals(Collections.emptyList(), UmengUpdateAgent.checks);

		TestSupport.network(ConnectivityManager.TYPE_WIFI);
		checkUpdate();
		assertEquals(Collections.singletonList("force"), UmengUpdateAgent.checks);
		// the online parameter is off: no answer is shown
		assertEquals(string("about_nowupdate_toast_text"), ShadowToast.getTextOfLatestToast());
		// The two toasts are the no-network one and the one the second click shows.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void withTheOnlineParameterOnTheAnswersAreShown() {
		// Set before start, so it is in place whenever the activity reads it.
		MobclickAgent.setConfigParam("open_umeng_upgrade", "on");
		start();
		TestSupport.network(ConnectivityManager.TYPE_WIFI);

		checkUpdate();
		assertEquals(string("app_without_update"), ShadowToast.getTextOfLatestToast());

		UmengUpdateAgent.setUpdateAnswer(3, null);
		checkUpdate();
		assertEquals(string("app_check_update_timeout"), ShadowToast.getTextOfLatestToast());

		// not on wifi: nothing is shown
		UmengUpdateAgent.setUpdateAnswer(2, null);
		checkUpdate();
		// Answer 2 adds no toast or dialog after the toast the click itself shows.
		assertEquals(string("about_nowupdate_toast_text"), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		UpdateResponse update = new UpdateResponse();
		update.version = "2.0";
		UmengUpdateAgent.setUpdateAnswer(0, update);
		checkUpdate();
		// Answer 0 with a response passes that response to the update dialog.
		assertEquals(Collections.singletonList(update), UmengUpdateAgent.shownDialogs);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Events arrive in order: the about screen's resume, the dialog's resume, then the confirm
		// click.
		assertEquals(Arrays.asList("about_resume", "update_dialog_resume", "update_dialog_confirm"), MobclickAgent.events);
	}

	@Test
	public void aLongPressOnTheNameShowsTheChannel() {
		start();
		view("view_channel").performLongClick();
		// The toast is the channel_id string followed by the channel value of this build.
		assertEquals(string("channel_id") + "kk", ShadowToast.getTextOfLatestToast());
	}
}
