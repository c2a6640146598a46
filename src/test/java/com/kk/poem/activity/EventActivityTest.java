/*
 * Drives EventActivity, a WebView screen opened with a URL extra, through Robolectric's WebView
 * shadow. The tests call the page's "kkpoem" JavaScript interface by reflection, as a script
 * would, then run the main looper so work the interface posts takes effect. They check the URL
 * loaded and which request hosts the WebViewClient lets through. They also check the share intents
 * built for each share type, the start of a package download, and the dialogs that answer
 * JavaScript alert and confirm.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.kk.poem.TestSupport;
import com.kk.poem.download.DownloadManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.kk.poem.TestSupport.string;

@RunWith(RobolectricTestRunner.class)
public class EventActivityTest {

	private static final String PAGE = "http://app.example/event/index.html";
	/**
	 * Begins with a space because share texts append it directly to a string resource; the case
	 * where the title comes first uses it trimmed.
	 */
	private static final String APP_URL = " http://app.example/client/autodownload";

	/**
	 * Replaced by each open() call; id() and the share helpers read from it.
	 */
	private EventActivity activity;
	private WebView webView;

	@Before
	public void setUp() {
		// Log entries are cleared so the share test can read its first logged line at index 0.
		ShadowLog.clear();
	}

	private void open(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventActivity.class);
		// A null url leaves the extra out, which makes the activity finish at once.
		if (url != null) {
			intent.putExtra(EventActivity.extraUrlKey, url);
		}
		activity = Robolectric.buildActivity(EventActivity.class, intent).setup().get();
		webView = (WebView) activity.findViewById(id("web_content"));
	}

	private int id(String name) {
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	/** Calls the page interface "kkpoem" as a page's script would, then runs what it posted. */
	private void callPage(String name, Object... args) throws Exception {
		Object kkpoem = shadowOf(webView).getJavascriptInterface("kkpoem");
		for (Method method : kkpoem.getClass().getMethods()) {
			// Every public method with that name and argument count is invoked; reflection unboxes
			// Integer arguments to int parameters.
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				method.setAccessible(true);
				method.invoke(kkpoem, args);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The subject and text of the share the activity started last. */
	private String[] lastShare() {
		// The chooser was started for a result; the ACTION_SEND intent sits inside its
		// EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Delivering RESULT_OK hands the chooser's result back to the activity; the share test
		// checks the log only after this.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
		return new String[] {send.getStringExtra(Intent.EXTRA_SUBJECT), send.getStringExtra(Intent.EXTRA_TEXT)};
	}

	private void assertShare(String subject, String text) {
		String[] share = lastShare();
		assertEquals(subject, share[0]);
		assertEquals(text, share[1]);
	}

	@Test
	public void loadsThePageAndThePageClosesIt() throws Exception {
		open(PAGE);
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertFalse(activity.isFinishing());

		callPage("close");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noUrlOrBackClosesIt() {
		open(null);
		assertTrue(activity.isFinishing());
		open(PAGE);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void onlyTheAppsHostsLoad() {
		open(PAGE);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// A null from shouldInterceptRequest lets the WebView load the request normally, here for
		// the app's own hosts over http and https.
		assertNull(client.shouldInterceptRequest(webView, "http://app.example/a.js"));
		assertNull(client.shouldInterceptRequest(webView, "https://static.poem-service.example/a.png"));
		// Other hosts, a host that only begins with the app's host name, another scheme and local
		// files each get a response with no data, which blocks the load.
		for (String foreign : new String[] {"http://tracker.example/a.js", "https://notapp.example/", "http://app.example.evil.example/",
				"ftp://app.example/a.js", "file:///sdcard/a.js"}) {
			WebResourceResponse response = client.shouldInterceptRequest(webView, foreign);
			assertNotNull(foreign, response);
			assertNull(response.getData());
		}
	}

	@Test
	public void thePageSharesTheAppOrItsOwnData() throws Exception {
		open(PAGE);
		// Type 0 with no page data shares the app with its own title string and the
		// share_content_other text.
		callPage("share", 0);
		assertShare(string("share_weixin_circle_title"), string("share_content_other") + APP_URL);
		// The first log line records a 200 result for that share.
		assertTrue(ShadowLog.getLogsForTag("EventActivity").get(0).msg.contains("200    SHARE_MEDIA: WEIXIN_CIRCLE"));
		callPage("share", 1);
		// Types 1 and 5 give the same app-name subject and share_content_friends text.
		assertShare(string("app_name"), string("share_content_friends") + APP_URL);
		callPage("share", 5);
		assertShare(string("app_name"), string("share_content_friends") + APP_URL);
		// Type 2 without page data starts no share at all.
		callPage("share", 2);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		// With page data the arguments are content, title, image url and target url; type 0 uses
		// the title as subject and the content followed by the target url as text.
		callPage("share", 0, "content", "title", "http://app.example/i.png", "http://app.example/j");
		assertShare("title", "content http://app.example/j");
		// WEIXIN, QZONE and QQ take the page's content as the title
		callPage("share", 1, "content", "title", "http://app.example/i.png", "http://app.example/j");
		assertShare("content", "title http://app.example/j");
		// SINA and TENCENT: the title with the app's link as the text, no target url
		callPage("share", 2, "content", "title", "http://app.example/i.png", "http://app.example/j");
		assertShare("", "title" + APP_URL.trim());
	}

	@Test
	public void thePageStartsAPackageDownload() throws Exception {
		// Storage and the server proxy are set up before the page is opened, as in the download
		// screen's tests.
		TestSupport.mountStorage();
		StandInServer.setProxy(StandInServer.start());
		open(PAGE);
		assertFalse(DownloadManager.isDownloaded(1));

		callPage("startDownload", 1);
		// The download runs in the background, so the test waits until the package is installed
		// and the downloading flag clears.
		TestSupport.waitFor(() -> DownloadManager.isDownloaded(1) && !DownloadManager.isDownloading(1));
	}

	@Test
	public void alertAndConfirmAnswerThePage() {
		open(PAGE);
		WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
		// The receiver does nothing; the outcome is read from each JsResult and its shadow.
		JsResult.ResultReceiver receiver = result -> { };

		JsResult alert = new JsResult(receiver);
		// onJsAlert returning true means the activity answers the alert with its own dialog.
		assertTrue(chrome.onJsAlert(webView, PAGE, "你好", alert));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("你好", ((TextView) dialog.findViewById(id("text_content"))).getText().toString());
		// An alert shows only the ok button, labelled with the ok string.
		assertEquals(View.GONE, dialog.findViewById(id("button_cancel")).getVisibility());
		assertEquals(string("ok"), ((TextView) dialog.findViewById(id("button_ok"))).getText().toString());
		dialog.findViewById(id("button_ok")).performClick();
		// Ok on an alert confirms the result, which the shadow reports as not cancelled, and
		// dismisses the dialog.
		assertTrue(alert.getResult());
		assertFalse(shadowOf(alert).wasCancelled());
		assertFalse(dialog.isShowing());

		JsResult confirm = new JsResult(receiver);
		// On a confirm dialog ok confirms, while its cancel button, labelled with the cancel
		// string, cancels the result and dismisses the dialog.
		chrome.onJsConfirm(webView, PAGE, "确定吗？", confirm);
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(id("button_ok")).performClick();
		assertTrue(confirm.getResult());

		JsResult refused = new JsResult(receiver);
		chrome.onJsConfirm(webView, PAGE, "确定吗？", refused);
		dialog = ShadowDialog.getLatestDialog();
		assertEquals(string("cancel"), ((TextView) dialog.findViewById(id("button_cancel"))).getText().toString());
		dialog.findViewById(id("button_cancel")).performClick();
		assertTrue(shadowOf(refused).wasCancelled());
		assertFalse(dialog.isShowing());

		// a dialog cancelled by the back key still answers the page
		JsResult backed = new JsResult(receiver);
		chrome.onJsConfirm(webView, PAGE, "确定吗？", backed);
		ShadowDialog.getLatestDialog().cancel();
		// Idle runs the cancel handling that follows cancel().
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(backed).wasCancelled());
	}
}
