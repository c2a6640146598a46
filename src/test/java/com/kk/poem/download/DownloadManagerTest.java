/*
 * Tests DownloadManager as it fetches numbered packages from StandInServer: it resumes a partial
 * zip with an HTTP Range request, unzips it into dict/ and records the version in
 * DownloadProvider. It also checks that a second download stays pending behind the first, and that
 * a failed download frees its slot for a retry. setUp registers a LocalBroadcastManager receiver
 * that turns each download_finished or unzip_finished broadcast into a "name result" string, so
 * tests can assert their order. StandInServer.packageRequests records each package request and is
 * cleared for every test.
 */
package com.kk.poem.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.kk.poem.TestSupport;
import com.kk.poem.provider.DownloadProvider;
import com.kk.poem.util.AppConfig;
import com.kk.poem.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

	/**
	 * Both broadcast actions share this prefix; the rest of the action is the name stored in
	 * broadcasts.
	 */
	private static final String PREFIX = "com.kk.poem.djhjcpx.action.broadcast_";

	private Context context;
	private int port;
	/** The broadcasts received: "download_finished false", "unzip_finished true", ... */
	private final List<String> broadcasts = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		TestSupport.mountStorage();
		port = StandInServer.start();
		StandInServer.setProxy(port);
		StandInServer.packageRequests.clear();
		context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter(PREFIX + "download_finished");
		filter.addAction(PREFIX + "unzip_finished");
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				String name = intent.getAction().substring(PREFIX.length());
				// The extra key comes from the name: "download_finished" reads
				// "param_download_result". A missing extra counts as false.
				broadcasts.add(name + " " + intent.getBooleanExtra("param_" + name.replace("_finished", "_result"), false));
			}
		}, filter);
	}

	@Test
	public void partialFileIsResumedWithRangeThenUnzippedAndRecorded() throws Exception {
		// The whole package is fetched through the proxy first to learn its size. That request is
		// entry 0 of packageRequests, so the resumed one is entry 1.
		InputStream in = new URL("http://poem-service.example/package/zhujie.zip").openStream();
		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		FileUtil.copy(in, whole);
		in.close();
		int half = whole.size() / 2;
		File zip = new File(DownloadManager.getPackageDir() + "zhujie.zip");
		zip.getParentFile().mkdirs();
		// Only the first half of the bytes is written where DownloadManager keeps the zip, which
		// makes the download unfinished.
		Files.write(zip.toPath(), Arrays.copyOf(whole.toByteArray(), half));
		assertTrue(DownloadManager.hasUnfinishedDownload(context, 1));

		DownloadManager.download(context, 1, false);
		TestSupport.waitFor(() -> broadcasts.contains("unzip_finished true") && !DownloadManager.isDownloading(1));
		// The request asks for an open range starting at the half already on disk.
		assertEquals("zhujie.zip bytes=" + half + "-", StandInServer.packageRequests.get(1));
		// After unzipping, the zip is removed and the database is in dict/.
		assertFalse(zip.exists());
		assertTrue(new File(DownloadManager.getPackageDir() + "dict/zhujie.db").exists());
		assertTrue(DownloadManager.isDownloaded(1));
		// The recorded status equals AppConfig.packageVersion, so no newer version is reported.
		assertEquals(AppConfig.packageVersion, DownloadProvider.getStatus("zhujie.zip"));
		assertFalse(DownloadManager.hasNewVersion(context, 1));
	}

	@Test
	public void secondDownloadWaitsPendingUntilTheFirstIsDone() throws Exception {
		// the lock keeps the first download from finishing before the second is asked for
		synchronized (DownloadManager.class) {
			DownloadManager.download(context, 1, false);
			DownloadManager.download(context, 4, false);
			assertTrue(DownloadManager.isDownloading(1));
			assertTrue(DownloadManager.isPending(4));
			assertFalse(DownloadManager.isDownloading(4));
		}
		// Both packages produce a download and an unzip broadcast, four in total.
		TestSupport.waitFor(() -> broadcasts.size() == 4 && !DownloadManager.isDownloading(4));
		assertTrue(DownloadManager.isDownloaded(4));
		// Package 1 is zhujie.zip and package 4 is shangxi.zip. The pending one is requested only
		// after the first.
		assertEquals(Arrays.asList("zhujie.zip", "shangxi.zip"), StandInServer.packageRequests);
		assertEquals(Arrays.asList("download_finished true", "unzip_finished true", "download_finished true",
				"unzip_finished true"), broadcasts);
	}

	@Test
	public void failedDownloadInstallsNothingAndFreesTheSlot() throws Exception {
		// The socket's port is freed before use, so the download cannot connect.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		StandInServer.setProxy(closed.getLocalPort());
		DownloadManager.download(context, 3, false);
		// A failed download reports false and is followed by no successful unzip.
		TestSupport.waitFor(() -> broadcasts.contains("download_finished false") && !DownloadManager.isDownloading(3));
		assertFalse(DownloadManager.isDownloaded(3));
		assertFalse(broadcasts.contains("unzip_finished true"));

		StandInServer.setProxy(port);
		// The same package can be downloaded again once the failure has cleared its slot.
		DownloadManager.download(context, 3, false);
		TestSupport.waitFor(() -> broadcasts.contains("unzip_finished true") && !DownloadManager.isDownloading(3));
		assertTrue(DownloadManager.isDownloaded(3));
	}
}
