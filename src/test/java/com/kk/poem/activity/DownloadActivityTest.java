/*
 * Exercises DownloadActivity, the screen that downloads, pauses, upgrades, deletes and moves the
 * zhujie, yiwen and shangxi packages. Its requests go through a proxy to StandInServer. Views are
 * looked up by resource name through getIdentifier. Because the work runs on background threads,
 * waitForRow blocks until a row shows a status string and DownloadManager no longer reports that
 * package type as downloading. Stored state such as DownloadProvider statuses is written before
 * the activity is built, so the screen reads it on create. The TwoVolumes shadow replaces
 * ContextImpl.getExternalFilesDirs to offer a second storage volume for the move test.
 */
package com.kk.poem.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.kk.poem.TestSupport;
import com.kk.poem.data.ZhujieLoader;
import com.kk.poem.data.zhujie.ZhujieTable;
import com.kk.poem.download.DownloadManager;
import com.kk.poem.provider.DownloadProvider;
import com.kk.poem.provider.PreferenceStore;
import com.kk.poem.util.AppConfig;
import com.kk.poem.util.FileUtil;
import com.kk.poem.util.StoragePath;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.kk.poem.TestSupport.string;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

	/**
	 * Set by each test before view, text or id is used, since they resolve names through it.
	 */
	private DownloadActivity activity;

	@Before
	public void setUp() throws Exception {
		// Storage is mounted first because package files are written under StoragePath.rootDir.
		TestSupport.mountStorage();
		// The app's requests go through the server started here, and its record of package
		// requests is emptied so the delete test can check that nothing was fetched.
		StandInServer.setProxy(StandInServer.start());
		StandInServer.packageRequests.clear();
		// Wi-Fi lets a download start straight away without the mobile data prompt.
		TestSupport.network(ConnectivityManager.TYPE_WIFI);
	}

	@Test
	public void downloadOnWifiInstallsThePackageWhoseNoteDetailsLoaderReads() throws Exception {
		activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		assertEquals(string("setting_download_no_text"), text("text_download_status_zhujie"));
		view("image_download_zhujie").performClick();
		// Row type 1 is the zhujie package in these tests; the wait ends once the status reads ok
		// and the download flag has cleared.
		waitForRow("zhujie", 1, "setting_download_ok_text");
		assertEquals(View.GONE, view("image_download_zhujie").getVisibility());
		// A downloaded row accepts long clicks, which the delete test uses to ask for deletion.
		assertTrue(view("package_zhujie").isLongClickable());

		final ZhujieTable.Entry[] note = new ZhujieTable.Entry[1];
		// The callback stores the entry in a one-slot array, and the test polls until the slot is
		// filled.
		ZhujieLoader.getInstance(activity).load(3, 1, 2L, (what, data) -> note[0] = (ZhujieTable.Entry) data);
		TestSupport.waitFor(() -> note[0] != null);
		assertTrue(note[0].text.startsWith("徇齐"));
	}

	@Test
	public void tapOnProgressPausesAndRowsReopenInTheirStates() throws Exception {
		// Marking yiwen at the current package version and shangxi one version behind makes their
		// rows show ok and upgrade when the activity is reopened.
		DownloadProvider.updateStatus(RuntimeEnvironment.getApplication(), "yiwen.zip", AppConfig.packageVersion);
		DownloadProvider.updateStatus(RuntimeEnvironment.getApplication(), "shangxi.zip", AppConfig.packageVersion - 1);
		activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		// the lock holds the download at its first pause check until the tap has asked for a pause
		synchronized (DownloadManager.class) {
			view("image_download_zhujie").performClick();
			// The progress view becomes clickable once the download is running, which is when a
			// tap can pause it.
			TestSupport.waitFor(() -> view("progress_download_zhujie").isClickable());
			view("progress_download_zhujie").performClick();
		}
		waitForRow("zhujie", 1, "setting_download_pause_text");
		assertEquals(View.VISIBLE, view("image_continue_zhujie").getVisibility());
		// The auto-download toggle writes its state straight to PreferenceStore.
		view("toggle_download_auto").performClick();
		assertTrue(PreferenceStore.isAutoDownload(activity));

		// A new activity rebuilds every row from stored state: zhujie stays paused with its
		// continue button, and the toggle reads back checked.
		activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		assertEquals(View.VISIBLE, view("image_continue_zhujie").getVisibility());
		assertEquals(string("setting_download_ok_text"), text("text_download_status_yiwen"));
		assertEquals(string("setting_download_upgrade_text"), text("text_download_status_shangxi"));
		assertTrue(((ToggleButton) view("toggle_download_auto")).isChecked());
		view("image_continue_zhujie").performClick();
		waitForRow("zhujie", 1, "setting_download_ok_text");
		view("image_upgrade_shangxi").performClick();
		// Upgrading the shangxi row, type 4, downloads the current version, after which
		// needsUpgrade reports false for it.
		waitForRow("shangxi", 4, "setting_download_ok_text");
		assertFalse(DownloadManager.needsUpgrade(activity, 4));
	}

	@Test
	public void mobileDataAsksFirstAndNoNetworkOnlyToasts() throws Exception {
		// With network type -1 a download tap only shows the without_network_to_download toast.
		TestSupport.network(-1);
		activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		view("image_download_zhujie").performClick();
		assertEquals(string("without_network_to_download"), ShadowToast.getTextOfLatestToast());

		TestSupport.network(ConnectivityManager.TYPE_MOBILE);
		view("image_download_zhujie").performClick();
		// On mobile data the tap only asks first; nothing downloads until the dialog's ok button
		// is clicked.
		assertFalse(DownloadManager.isDownloading(1));
		answer("mobiledata_download_zhujie_package", "button_ok");
		waitForRow("zhujie", 1, "setting_download_ok_text");
	}

	@Test
	public void longPressOnDownloadedRowAsksAndYesDeletesThePackage() throws Exception {
		// The package database is copied in and its status recorded at the current version, so the
		// activity opens with the row already downloaded.
		File db = install("zhujie.db");
		DownloadProvider.updateStatus(RuntimeEnvironment.getApplication(), "zhujie.zip", AppConfig.packageVersion);
		activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		view("package_zhujie").performLongClick();
		answer("delete_zhujie_prompt", "button_ok");
		// Both the status text and the deleting flag are checked, so the file checks below run
		// only after the background delete ends.
		TestSupport.waitFor(() -> text("text_download_status_zhujie").equals(string("setting_download_no_text"))
				&& !DownloadManager.isDeleting(1));
		assertFalse(db.exists());
		assertFalse(DownloadManager.isDownloaded(1));
		// Deleting sends no package request to the server.
		assertTrue(StandInServer.packageRequests.isEmpty());
	}

	@Test
	public void progressShowsDownloadAsFourFifthsAndUnzipAsTheLastFifth() {
		activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
		// Download steps take the first four fifths of the bar: step 50 gives 50 × 4 / 5 = 40%.
		broadcasts.sendBroadcast(new Intent("com.kk.poem.djhjcpx.action.broadcast_download_step")
				.putExtra("param_download_type", 4).putExtra("param_download_step", 50));
		// Local broadcasts are delivered through the main looper, so it is run before the text is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("40%", text("text_download_step_shangxi"));
		// Unzip steps fill the last fifth on top of 80%: step 50 gives 80 + 50 / 5 = 90%.
		broadcasts.sendBroadcast(new Intent("com.kk.poem.djhjcpx.action.broadcast_unzip_step")
				.putExtra("param_unzip_type", 4).putExtra("param_unzip_step", 50));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("90%", text("text_download_step_shangxi"));
	}

	@Test
	public void pathRowWithOneVolumeOnlyToasts() {
		activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		view("relative_download_path").performClick();
		// Without the TwoVolumes shadow only one volume exists, so the path row shows a toast
		// instead of a picker.
		assertEquals(string("sdcard_only_one_prompt"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(shadows = TwoVolumes.class)
	public void moveCopiesPackagesToAVolumeWithRoomOnly() throws Exception {
		// The card folder is made in Robolectric's temp directory; card is static, so it is set
		// before the activity asks for volumes.
		TwoVolumes.card = RuntimeEnvironment.getTempDirectory().create("sdcard1").toFile();
		// The old root is kept so that after the move the test can check where the package was and
		// that the folder is gone.
		String oldRoot = StoragePath.rootDir;
		install("zhujie.db");
		DownloadProvider.updateStatus(RuntimeEnvironment.getApplication(), "zhujie.zip", AppConfig.packageVersion);
		activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();

		pickSecondVolume();
		FileUtil.deleteFile(TwoVolumes.card); // the card is taken out before the move is confirmed
		// Confirming with the card gone fails with move_target_storage_not_enough and leaves the
		// database and the stored storage path where they were.
		answer("move_package_prompt", "button_ok");
		TestSupport.waitFor(() -> string("move_target_storage_not_enough").equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(new File(oldRoot + "dict/zhujie.db").exists());
		assertEquals(Environment.getExternalStorageDirectory().getPath(), PreferenceStore.getStoragePath(activity));

		// With the card folder back, the same steps succeed.
		TwoVolumes.card.mkdirs();
		pickSecondVolume();
		answer("move_package_prompt", "button_ok");
		TestSupport.waitFor(() -> string("move_package_successful").equals(ShadowToast.getTextOfLatestToast()));
		// The new root is the card path followed by AppConfig.packageDir; the static
		// StoragePath.rootDir and the path shown on screen both switch to it.
		String newRoot = TwoVolumes.card.getPath() + AppConfig.packageDir;
		assertEquals(TwoVolumes.card.getPath(), PreferenceStore.getStoragePath(activity));
		assertEquals(newRoot, StoragePath.rootDir);
		assertEquals(newRoot, text("text_sdcard_usage_path"));
		assertFalse(new File(oldRoot).exists());
		// The package still counts as downloaded, and the loader finds its entry at the new
		// location.
		assertTrue(DownloadManager.isDownloaded(1));
		final ZhujieTable.Entry[] note = new ZhujieTable.Entry[1];
		ZhujieLoader.getInstance(activity).load(3, 1, 2L, (what, data) -> note[0] = (ZhujieTable.Entry) data);
		TestSupport.waitFor(() -> note[0] != null);
		assertTrue(note[0].text.startsWith("徇齐"));
	}

	/** Two storage volumes: the external storage and TwoVolumes.card, each with this app's folder. */
	@Implements(className = "android.app.ContextImpl")
	public static class TwoVolumes extends ShadowContextImpl {
		/**
		 * Read on each call, so a test changes the second volume by setting, deleting or
		 * recreating this folder.
		 */
		static File card;

		@Implementation
		protected File[] getExternalFilesDirs(String type) {
			// Each volume gets the app's files folder under Android/data, created with mkdirs
			// before it is returned.
			String app = "/Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files";
			File[] dirs = { new File(Environment.getExternalStorageDirectory() + app), new File(card + app) };
			for (File dir : dirs) {
				dir.mkdirs();
			}
			return dirs;
		}
	}

	/**
	 * Opens the path picker, runs the looper so its list lays out, expects one row per volume and
	 * clicks the second at position 1.
	 */
	private void pickSecondVolume() {
		view("relative_download_path").performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) picker.findViewById(id("list_container"));
		assertEquals(2, list.getChildCount());
		list.performItemClick(list.getChildAt(1), 1, 1);
	}

	/** Checks the latest dialog's text and clicks its button. */
	private void answer(String prompt, String button) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog's text is compared with the string resource named by prompt, and the button
		// is found by its id name.
		assertEquals(string(prompt), ((TextView) dialog.findViewById(id("text_content"))).getText().toString());
		dialog.findViewById(id(button)).performClick();
	}

	/**
	 * Waits on both the row's status text and the download flag for type, so the background
	 * download has ended before the next step.
	 */
	private void waitForRow(String row, int type, String status) throws Exception {
		TestSupport.waitFor(() -> text("text_download_status_" + row).equals(string(status))
				&& !DownloadManager.isDownloading(type));
	}

	/** Copies a package database of the stand-in server into the package folder. */
	private static File install(String name) throws Exception {
		// Replaces any existing file and returns the target so a test can check it later.
		File db = new File(StoragePath.rootDir + "dict/" + name);
		Files.copy(new File("target/packages/" + name).toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return db;
	}


	/**
	 * Resolves a view id from its resource name at run time.
	 */
	private int id(String name) {
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	private View view(String name) {
		return activity.findViewById(id(name));
	}

	private String text(String name) {
		return ((TextView) view(name)).getText().toString();
	}

}
