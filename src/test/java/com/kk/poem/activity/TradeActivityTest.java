/*
 * Exercises TradeActivity's app list against StandInServer: a first page of 10 apps, loading more
 * by selecting the last row until a page of 5 arrives, pull-to-refresh back to 10, the error view
 * with retry, and item clicks that open an app URL only when a network is up. ImageLoader and
 * FileCache are tested for icons without external storage, a retry after a failed download, and a
 * large cached file. setUp starts StandInServer, routes requests to it with setProxy, reports
 * Wi-Fi and turns on touch mode. To make a request fail, a test points the proxy at the port of a
 * ServerSocket that has been closed, then points it back at the saved port.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.poem.TestSupport;
import com.kk.poem.hdnj.R;
import com.kk.poem.view.FileCache;
import com.kk.poem.view.ImageLoader;
import com.kk.poem.view.PullRefreshListView;
import com.umeng.analytics.MobclickAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;

import javax.imageio.ImageIO;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TradeActivityTest {

	/**
	 * Kept so a test that broke the proxy can point it back at the running server.
	 */
	private int port;

	@Before
	public void setUp() throws Exception {
		TestSupport.mountStorage();
		port = StandInServer.start();
		StandInServer.setProxy(port);
		TestSupport.network(ConnectivityManager.TYPE_WIFI);
		// a finger on the screen, as on a phone: the list scrolls to any row, header and footer too
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
	}

	@Test
	public void firstPageFromServerIsShownWithIcons() throws Exception {
		final TradeActivity activity = Robolectric.buildActivity(TradeActivity.class).setup().get();
		final PullRefreshListView list = activity.findViewById(R.id.list_app);
		// The container becomes visible once the first page has loaded; until then the waiting
		// panel shows.
		TestSupport.waitFor(() -> activity.findViewById(R.id.linear_container).getVisibility() == View.VISIBLE);
		// appCount counts only the apps, not the header or footer rows.
		assertEquals(10, appCount(list));
		assertEquals(View.GONE, activity.findViewById(R.id.linear_waiting).getVisibility());
		// child 0 is the pull-to-refresh header
		final View row = list.getChildAt(1);
		assertEquals("晨读", ((TextView) row.findViewById(R.id.text_app_name)).getText().toString());
		assertEquals("每天清晨读一篇古文", ((TextView) row.findViewById(R.id.text_app_explanation)).getText().toString());
		// Every row but the last shows its split line; the last row hides it.
		assertEquals(View.VISIBLE, row.findViewById(R.id.image_split_line).getVisibility());
		// Icons arrive after the rows, so the drawable is polled until it is a bitmap.
		TestSupport.waitFor(() -> ((ImageView) row.findViewById(R.id.image_app_icon)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void loadMoreUntilTheShortPageThenRefreshFromStart() throws Exception {
		final TradeActivity activity = Robolectric.buildActivity(TradeActivity.class).setup().get();
		final PullRefreshListView list = activity.findViewById(R.id.list_app);
		TestSupport.waitFor(() -> appCount(list) == 10);
		// Selecting the last row, the load-more footer, asks for the next page.
		list.setSelection(list.getCount() - 1);
		TestSupport.waitFor(() -> appCount(list) == 20);
		list.setSelection(list.getCount() - 1);
		// the 25 apps of the stand-in end with a page of 5: load-more turns off
		TestSupport.waitFor(() -> appCount(list) == 25 && list.getFooterViewsCount() == 0);
		list.setSelection(list.getCount() - 1);
		TestSupport.waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
		View last = list.getChildAt(list.getChildCount() - 1);
		// The last app of the final page is shown without a split line, the opposite of the row
		// checks above.
		assertEquals("相册整理", ((TextView) last.findViewById(R.id.text_app_name)).getText().toString());
		assertEquals(View.GONE, last.findViewById(R.id.image_split_line).getVisibility());

		// The pull only refreshes when the list is scrolled to its top, so the test waits for that
		// first.
		list.setSelection(0);
		TestSupport.waitFor(() -> list.getFirstVisiblePosition() == 0);
		pull(list, 400);
		// A refresh restarts from the first page, so the count falls back to 10 and the footer
		// returns.
		TestSupport.waitFor(() -> appCount(list) == 10);
		assertEquals("刷新成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getFooterViewsCount());
	}

	@Test
	public void failedRequestShowsErrorViewAndRetryLoads() throws Exception {
		// Port 0 gets a free port. Once the socket is closed, nothing listens there and
		// connections through the proxy fail.
		ServerSocket closed = new ServerSocket(0);
		StandInServer.setProxy(closed.getLocalPort());
		closed.close();
		final TradeActivity activity = Robolectric.buildActivity(TradeActivity.class).setup().get();
		final View error = activity.findViewById(R.id.linear_error);
		TestSupport.waitFor(() -> error.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.linear_container).getVisibility());

		StandInServer.setProxy(port);
		// The retry click shows the waiting panel and hides the error before the request
		// completes.
		activity.findViewById(R.id.button_retry).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_waiting).getVisibility());
		assertEquals(View.GONE, error.getVisibility());
		final PullRefreshListView list = activity.findViewById(R.id.list_app);
		TestSupport.waitFor(() -> activity.findViewById(R.id.linear_container).getVisibility() == View.VISIBLE);
		assertEquals(10, appCount(list));
	}

	@Test
	public void appOpensItsUrlOnlyWithNetworkAndCloseAndBackGoToMain() throws Exception {
		final TradeActivity activity = Robolectric.buildActivity(TradeActivity.class).setup().get();
		final PullRefreshListView list = activity.findViewById(R.id.list_app);
		TestSupport.waitFor(() -> appCount(list) == 10);
		// Position 2 counts the header at 0, so it is the second app; its URL ends in /app/2.
		list.performItemClick(list.getChildAt(2), 2, 2);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://app.example/app/2", view.getDataString());

		// With network set to -1, the click starts no activity and only shows a toast.
		TestSupport.network(-1);
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("网络不可用，无法打开", ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.setting_close_button_id).performClick();
		activity.onBackPressed();
		// The close button and back each start MainActivity with CLEAR_TOP. The two intents are
		// taken off in order.
		for (int i = 0; i < 2; i++) {
			Intent main = shadowOf(activity).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
			assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		}
	}

	private static int appCount(PullRefreshListView list) {
		// The list wraps the app adapter with its header and footer; the wrapped adapter holds
		// only the apps.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** Drags the list down by dy pixels from its top and lets go. */
	private static void pull(PullRefreshListView list, int dy) {
		// Moves go from y 10 to 10 plus dy in steps of dy / 4: with dy 400 that is 10, 110, 210,
		// 310, 410. A dy under 4 gives a step of 0 and the loop would not end.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 10; y <= 10 + dy; y += dy / 4) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 10 + dy, 0));
	}

	@Test
	public void iconsShowWithoutAnSdcard() throws Exception {
		// With external storage removed, icons are still expected to load and be shown.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		final TradeActivity activity = Robolectric.buildActivity(TradeActivity.class).setup().get();
		final PullRefreshListView list = activity.findViewById(R.id.list_app);
		TestSupport.waitFor(() -> activity.findViewById(R.id.linear_container).getVisibility() == View.VISIBLE);
		TestSupport.waitFor(() -> ((ImageView) list.getChildAt(1).findViewById(R.id.image_app_icon)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void anIconWhoseDownloadFailedLoadsOnTheNextDisplay() throws Exception {
		// The loader is used on its own, with an ImageView from a plain activity, so no list is
		// involved.
		final ImageLoader loader = new ImageLoader(RuntimeEnvironment.getApplication());
		final ImageView icon = new ImageView(Robolectric.buildActivity(Activity.class).setup().get());
		ServerSocket closed = new ServerSocket(0);
		StandInServer.setProxy(closed.getLocalPort());
		closed.close();
		// Cleared so the wait below sees only the error from this try.
		MobclickAgent.errors.clear();
		// the first try meets a network error
		loader.display("http://app.example/icon/2.png", icon, -1);
		// The failed first try is seen through the error it records.
		TestSupport.waitFor(() -> !MobclickAgent.errors.isEmpty());
		StandInServer.setProxy(port);
		// the list shows the row again, as it does on each layout
		TestSupport.waitFor(() -> {
			// display is called again on each poll, so a failed first try must not stop a later
			// call for the same URL.
			loader.display("http://app.example/icon/2.png", icon, -1);
			return icon.getDrawable() instanceof BitmapDrawable;
		});
	}

	@Test
	public void aLargeCachedIconIsDownsampledAndItsFileClosed() throws Exception {
		File cached = new FileCache(RuntimeEnvironment.getApplication().getExternalCacheDir(), "image")
				.getCachedFile("http://app.example/icon/1.png");
		// A 4000 by 3000 PNG is written at the cache file for the first row's icon before launch,
		// so the loader finds it already cached.
		ImageIO.write(new BufferedImage(4000, 3000, BufferedImage.TYPE_BYTE_GRAY), "png", cached);
		final TradeActivity activity = Robolectric.buildActivity(TradeActivity.class).setup().get();
		final PullRefreshListView list = activity.findViewById(R.id.list_app);
		TestSupport.waitFor(() -> activity.findViewById(R.id.linear_container).getVisibility() == View.VISIBLE);
		final ImageView icon = list.getChildAt(1).findViewById(R.id.image_app_icon);
		TestSupport.waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
		// The 4000-pixel width comes back as 2000, so the bitmap was decoded at half size.
		assertEquals(2000, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
		// neither decode leaves the file open
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse(fd.getCanonicalPath().equals(cached.getCanonicalPath()));
		}
	}
}
