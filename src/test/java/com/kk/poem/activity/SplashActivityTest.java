/*
 * Drives SplashActivity under Robolectric through the guide pager on a first launch, the splash
 * view on later launches, the copy of the guji database decided by its SQLite version, storage
 * failures, and the update and feedback calls. Each test starts from the state newProcess sets up.
 * It launches the activity with launch, moves the main looper clock with idle, and waits with
 * TestSupport.waitFor until MainActivity is the next started activity. The boolean "isFirst" in
 * the "share" preferences chooses guide or splash. The private static skipSplash and the database
 * file's version are read and written directly, and GujiDatabase is closed before the file is
 * opened.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kk.poem.TestSupport;
import com.kk.poem.db.guji.GujiDatabase;
import com.kk.poem.util.StoragePath;
import com.kk.poem.view.SplashGuildView;
import com.kk.poem.view.SplashView;
import com.kk.poem.yiwen.YiwenDatabase;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UpdateResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.kk.poem.TestSupport.view;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	/** A SplashActivity whose assets hold only guji.info with a newline after the digit. */
	public static class BadInfoSplashActivity extends SplashActivity {
		/**
		 * Robolectric builds the activity itself, so no asset manager can be passed in; the test
		 * stores it here before launch and every getAssets call returns it.
		 */
		static AssetManager assets;

		@Override
		public AssetManager getAssets() {
			return assets;
		}
	}

	/** skipSplash is static: a new process starts with it false, and so does each test. */
	@Before
	public void newProcess() throws Exception {
		// Set by reflection because the field is private and static; a value of true left by an
		// earlier test would make the next launch skip the splash.
		setSkipSplash(false);
		// Both singletons are closed so a connection opened in an earlier test does not carry over
		// into this one's files.
		GujiDatabase.getInstance().close();
		YiwenDatabase.getInstance().close();
		// A null online parameter leaves the update check off, which is what the first part of the
		// update test expects.
		MobclickAgent.setConfigParam("open_umeng_upgrade", null);
		// Restores the answer the update check gets back; only the update test sets another one (0
		// with a response).
		UmengUpdateAgent.setUpdateAnswer(1, null);
		// These recorders are compared as whole lists, so anything left from an earlier test would
		// break the equality checks.
		UmengUpdateAgent.checks.clear();
		UmengUpdateAgent.shownDialogs.clear();
		FeedbackAgent.syncs.clear();
	}

	@Test
	public void firstStartCopiesBothDatabasesAndReachesMain() throws Exception {
		TestSupport.mountStorage();
		// "isFirst" false selects the splash instead of the guide, so no taps are needed to get
		// past it.
		RuntimeEnvironment.getApplication().getSharedPreferences("share", Context.MODE_PRIVATE).edit().putBoolean("isFirst", false).commit();
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		final SplashActivity activity = controller.get();
		// No databases are installed here, so both files can only exist after the activity copies
		// them.
		final File guji = new File(StoragePath.rootDir + "dict/guji.db");
		final File yiwen = new File(StoragePath.rootDir + "dict/guji_yiwen.db");
		TestSupport.waitFor(() -> {
			// The clock moves in two-second steps until the splash has started MainActivity.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			return shadowOf(activity).peekNextStartedActivity() != null;
		});
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// A non-zero length shows the copy wrote content, not just an empty file.
		assertTrue(guji.length() > 0);
		assertTrue(yiwen.length() > 0);
	}

	@Test
	public void versionDecidesTheCopyAndABadInfoQueuesNothing() throws Exception {
		// The databases are installed first, so the first launch finds a current guji.db and has
		// nothing to copy.
		TestSupport.installDatabases();
		notFirstLaunch();
		File guji = new File(StoragePath.rootDir + "dict/guji.db");
		// A marked modification time shows a rewrite: if it is unchanged later, no copy touched
		// the file.
		guji.setLastModified(1000000L);
		SplashActivity current = launch(SplashActivity.class);
		// Back during the splash is ignored; the activity keeps going on to MainActivity.
		current.onBackPressed();
		assertFalse(current.isFinishing());
		reachMain(current);
		assertEquals(1000000L, guji.lastModified());

		// With version 0 the file counts as old, so the next launch copies it and the version ends
		// up as 1.
		setVersion(guji, 0);
		// Calling newProcess again clears skipSplash; without it, the second launch would skip the
		// splash and its check.
		newProcess();
		reachMain(launch(SplashActivity.class));
		assertEquals(1, versionOf(guji));

		setVersion(guji, 0);
		newProcess();
		// A temporary zip with only assets/guji.info holding "1\n" is used as the asset source of
		// BadInfoSplashActivity.
		File zip = File.createTempFile("badinfo", ".apk");
		zip.deleteOnExit();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("assets/guji.info"));
			out.write("1\n".getBytes());
		}
		// The AssetManager constructor and addAssetPath are hidden from the SDK, so they are
		// reached by reflection.
		BadInfoSplashActivity.assets = AssetManager.class.getConstructor().newInstance();
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(BadInfoSplashActivity.assets, zip.getPath());
		reachMain(launch(BadInfoSplashActivity.class));
		// The launch still reaches MainActivity, but the version stays 0, so this info led to no
		// copy.
		assertEquals(0, versionOf(guji));
	}

	@Test
	public void failuresShowTheirReasonKeepTheUserAndLetBackLeave() throws Exception {
		notFirstLaunch();
		// With storage removed, the open prompt is shown with the not-found reason.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFailure("splash_open_failed", "splash_sdcard_notfound");

		TestSupport.mountStorage();
		// A current path on a volume that does not exist yields the update prompt with the
		// full-storage reason.
		StoragePath.currentPath = "/no-such-volume/";
		assertFailure("splash_update_failed", "splash_sdcard_full");

		TestSupport.mountStorage();
		// A non-empty directory stands where guji.db should be; this case expects the reboot
		// reason.
		new File(StoragePath.rootDir + "dict/guji.db/busy").mkdirs();
		assertFailure("splash_update_failed", "splash_sdcard_reboot");
	}

	@Test
	public void firstLaunchShowsTheGuideThenLaterLaunchesTheSplash() throws Exception {
		TestSupport.mountStorage();
		final SplashActivity first = launch(SplashActivity.class);
		assertTrue(content(first) instanceof SplashGuildView);
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("share", Context.MODE_PRIVATE).getBoolean("isFirst", true));
		// The guide comes after 1800 ms; its six lines then play their 600 ms fade one after another.
		long start = SystemClock.uptimeMillis();
		idle(1800);
		assertTrue(SystemClock.uptimeMillis() - start >= 1800 + 6 * 600);
		// Once the fades have run, the first page shows its first string and its sixth line is
		// visible.
		ViewPager pager = (ViewPager) view(first, "splash_viewpager_id");
		View page = currentPage(pager);
		assertEquals(first.getString(id(first, "string", "splash_11")), text(page, "tv1"));
		assertEquals(View.VISIBLE, view(page, "tv6").getVisibility());

		start = SystemClock.uptimeMillis();
		// A tap, not only a swipe, moves the pager on one page. The next page's six fades run
		// before the tap returns.
		tap(pager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(first.getString(id(first, "string", "splash_21")), text(currentPage(pager), "tv1"));
		assertTrue(SystemClock.uptimeMillis() - start >= 6 * 600);
		// A drag moves the pager on as well.
		swipeLeft(pager);
		assertEquals(2, pager.getCurrentItem());
		tap(pager);
		assertEquals(3, pager.getCurrentItem());
		// Page 3 is the last one, and only there is the enter button expected.
		View enter = view(currentPage(pager), "enter_btn");
		assertEquals(View.VISIBLE, enter.getVisibility());
		enter.performClick();
		reachMain(first);

		// skipSplash is now true, so a launch in the same process finishes at once and goes
		// straight to MainActivity.
		SplashActivity sameProcess = launch(SplashActivity.class);
		assertTrue(sameProcess.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(sameProcess).getNextStartedActivity().getComponent().getClassName());

		// Clearing skipSplash acts like a new process; "isFirst" is already false, so the splash
		// view is shown.
		setSkipSplash(false);
		SplashActivity later = launch(SplashActivity.class);
		assertTrue(content(later) instanceof SplashView);
		reachMain(later);

		// A guide that ends after a failure shows the failure texts instead of going on.
		RuntimeEnvironment.getApplication().getSharedPreferences("share", Context.MODE_PRIVATE).edit().clear().commit();
		setSkipSplash(false);
		// The guide is forced again by clearing the preferences, and this time the storage check
		// fails.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		SplashActivity failed = launch(SplashActivity.class);
		idle(1800);
		pager = (ViewPager) view(failed, "splash_viewpager_id");
		// The taps walk through all four pages so the guide ends after the failure is already
		// known.
		for (int i = 0; i < 4; i++) {
			tap(pager);
		}
		idle(5000);
		assertEquals(failed.getString(id(failed, "string", "splash_sdcard_notfound")),
				text(failed.findViewById(android.R.id.content), "text_update_failed_reason"));
		// No MainActivity is started after a failure, even though the guide ended.
		assertNull(shadowOf(failed).peekNextStartedActivity());
	}

	@Test
	public void aFailureAfterTheGuideEndedShowsItsTexts() throws Exception {
		TestSupport.mountStorage();
		// The non-empty directory at the database path makes the copy fail with the reboot reason.
		new File(StoragePath.rootDir + "dict/guji.db/busy").mkdirs();
		SplashActivity activity;
		// the copy is slow: it waits on the database until the user has left the guide
		synchronized (GujiDatabase.getInstance()) {
			activity = launch(SplashActivity.class);
			idle(1800);
			ViewPager pager = (ViewPager) view(activity, "splash_viewpager_id");
			for (int i = 0; i < 4; i++) {
				tap(pager);
			}
			// While the copy is held, ending the guide shows the updating panel rather than a
			// result.
			assertEquals(View.VISIBLE, view(activity, "linear_updating").getVisibility());
		}
		final View root = activity.findViewById(android.R.id.content);
		final String reason = activity.getString(id(activity, "string", "splash_sdcard_reboot"));
		// The lock is released once the block exits, so the copy can go on and fail; the reason
		// text appears after that.
		TestSupport.waitFor(() -> reason.equals(text(root, "text_update_failed_reason")));
		// The updating panel is made invisible once the failure texts are shown.
		assertEquals(View.INVISIBLE, view(activity, "linear_updating").getVisibility());
	}

	@Test
	public void leavingTheSplashBeforeItsDelayEndsOpensNothing() throws Exception {
		TestSupport.installDatabases();
		notFirstLaunch();
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		// skipSplash is read by reflection; once it is true, the check has finished and only the
		// splash delay remains.
		final Field skip = SplashActivity.class.getDeclaredField("skipSplash");
		skip.setAccessible(true);
		// the check is done once it lets later launches skip the splash
		TestSupport.waitFor(() -> skip.getBoolean(null));
		// The activity is destroyed before the delay ends; idling past it must then start nothing.
		controller.pause().stop().destroy();
		idle(5000);
		assertNull(shadowOf(controller.get()).peekNextStartedActivity());
	}

	@Test
	public void updateIsCheckedOnlyWhenTheOnlineParameterIsOnAndFeedbackAlwaysSyncs() throws Exception {
		TestSupport.installDatabases();
		notFirstLaunch();
		launch(SplashActivity.class);
		// Zero idle runs only what is already due on the main looper.
		idle(0);
		// With the online parameter unset, the launch requests no update check.
		assertTrue(UmengUpdateAgent.checks.isEmpty());

		MobclickAgent.setConfigParam("open_umeng_upgrade", "on");
		UpdateResponse update = new UpdateResponse();
		update.version = "2.0";
		// Answer 0 with a response whose version is "2.0"; the test expects that same response to
		// be shown in a dialog.
		UmengUpdateAgent.setUpdateAnswer(0, update);
		// A later launch in the same process skips the splash but still checks and syncs.
		setSkipSplash(true);
		launch(SplashActivity.class);
		idle(0);
		// The first launch added nothing, so both entries come from the second launch in the order
		// it made them.
		assertEquals(Arrays.asList("silent", "update"), UmengUpdateAgent.checks);
		assertSame(update, UmengUpdateAgent.shownDialogs.get(0));
		// Feedback syncs once for each launch: once from the launch without the check and once
		// from the launch that skipped the splash.
		assertEquals(Arrays.asList("SplashActivity", "SplashActivity"), FeedbackAgent.syncs);
	}

	/**
	 * Waits for the given reason text and then checks the prompt. It idles 5000 ms so a pending
	 * move on would have fired, and expects back to be the only way out.
	 */
	private static void assertFailure(String prompt, String reason) throws Exception {
		final SplashActivity activity = launch(SplashActivity.class);
		final View root = activity.findViewById(android.R.id.content);
		final String reasonText = activity.getString(id(activity, "string", reason));
		TestSupport.waitFor(() -> reasonText.equals(text(root, "text_update_failed_reason")));
		assertEquals(activity.getString(id(activity, "string", prompt)), text(root, "text_update_failed_prompt"));
		idle(5000);
		assertNull(shadowOf(activity).peekNextStartedActivity());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	private static void notFirstLaunch() {
		RuntimeEnvironment.getApplication().getSharedPreferences("share", Context.MODE_PRIVATE).edit().putBoolean("isFirst", false).commit();
	}

	/**
	 * The field is static, so a null receiver is used.
	 */
	private static void setSkipSplash(boolean skip) throws Exception {
		Field field = SplashActivity.class.getDeclaredField("skipSplash");
		field.setAccessible(true);
		field.setBoolean(null, skip);
	}

	/**
	 * setup runs the activity through create, start and resume before it is returned.
	 */
	private static SplashActivity launch(Class<? extends SplashActivity> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	/**
	 * Idles in 200 ms steps until a start is queued. getNextStartedActivity then removes that
	 * intent, so a later check sees only newer starts.
	 */
	private static void reachMain(final SplashActivity activity) throws Exception {
		TestSupport.waitFor(() -> {
			idle(200);
			return shadowOf(activity).peekNextStartedActivity() != null;
		});
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Sets the SQLite user version on the file itself. The singleton is closed first so it does
	 * not hold its own connection to the file.
	 */
	private static void setVersion(File file, int version) {
		GujiDatabase.getInstance().close();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.setVersion(version);
		db.close();
	}

	/**
	 * Reads the version the same way, read-only, and closes the connection before returning.
	 */
	private static int versionOf(File file) {
		GujiDatabase.getInstance().close();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		int version = db.getVersion();
		db.close();
		return version;
	}

	private static View content(Activity activity) {
		// The first child of the content frame is the root view the activity set as its content.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static int id(Activity activity, String type, String name) {
		// Resources are looked up by type and name; an unknown name yields 0.
		return activity.getResources().getIdentifier(name, type, activity.getApplicationContext().getPackageName());
	}

	private static String text(View parent, String name) {
		return ((TextView) view(parent, name)).getText().toString();
	}

	/** The guide page at the pager's current item. */
	private static View currentPage(ViewPager pager) {
		// The pager's children are not kept in item order. Page i is laid out at left i times the
		// width: with a width of 480, item 2 sits at 960.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
				return pager.getChildAt(i);
			}
		}
		// No child at that offset means the pager has not laid out the current item.
		throw new AssertionError("no page in view");
	}

	private static void tap(ViewPager pager) {
		// Down and up at the same point make a tap at x 100, y 200.
		touch(pager, MotionEvent.ACTION_DOWN, 100);
		touch(pager, MotionEvent.ACTION_UP, 100);
		// One second of idle lets the page change and its animations settle before the caller
		// asserts.
		idle(1000);
	}

	private static void swipeLeft(ViewPager pager) {
		touch(pager, MotionEvent.ACTION_DOWN, 300);
		// The drag moves from x 300 down to 20 in 20-pixel steps: 14 move events from 280 to 20.
		for (int x = 280; x >= 20; x -= 20) {
			touch(pager, MotionEvent.ACTION_MOVE, x);
		}
		touch(pager, MotionEvent.ACTION_UP, 20);
		idle(1000);
	}

	private static void touch(View view, int action, float x) {
		long now = SystemClock.uptimeMillis();
		// y is fixed at 200 and metaState is 0; the event is recycled after dispatch.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, 200, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
