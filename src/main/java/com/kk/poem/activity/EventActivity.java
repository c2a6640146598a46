/*
 * Shows the web page whose address arrives in the launching intent and lets that page's script
 * call back into the app. Page script calls the bridge object on a WebView background thread, so
 * each bridge method only packs its arguments into a Message, and MessageHandler does the closing,
 * sharing and downloading on the main thread. Resource requests go through a host-suffix check
 * before they load. Script alert and confirm dialogs are shown with the app's own dialog view. The
 * share manager also receives this activity's onActivityResult calls.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.kk.poem.download.DownloadManager;
import com.kk.poem.analytics.Analytics;
import com.kk.poem.util.ActivityResultHandler;
import com.kk.poem.util.AppConfig;
import com.kk.poem.util.DebugUtils;
import com.kk.poem.view.AlertDialogView;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.Locale;

/**
 * 活动网页界面，向页面提供关闭、分享和下载接口
 */
public class EventActivity extends ResIDActivity {

	/**
	 * Intent extra holding the page address; if it is missing or empty, onCreate finishes at once
	 * and sets up nothing else.
	 */
	public static final String extraUrlKey = "url";

	/**
	 * Message codes sent from the script bridge to MessageHandler; a code without a matching case
	 * in handleMessage is only logged as unknown.
	 */
	private static final int msgClose = 1;
	private static final int msgShare = 2;
	private static final int msgShareData = 3;
	private static final int msgDownload = 4;

	/**
	 * Name under which the bridge object appears to page script, which calls it as
	 * window.kkpoem.close() and so on.
	 */
	private static final String jsInterfaceName = "kkpoem";

	private String url;
	private WebView webView;
	private JsInterface jsInterface;
	private MessageHandler messageHandler;

	private ActivityResultHandler shareManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(resIdUtil.getLayoutId("event"));

		url = getIntent().getStringExtra(extraUrlKey);

		// When there is no URL, the activity closes before the bridge, handler, share manager or
		// WebView are created.
		if (TextUtils.isEmpty(url)) {
			finish();
		} else {
			jsInterface = new JsInterface();
			// The Handler is built here on the main thread, so it binds to the main looper and
			// handleMessage runs there, where finish and the share UI can be called.
			messageHandler = new MessageHandler();
			shareManager = new ActivityResultHandler(this);
			shareManager.setShareListener(new ShareListener());

			webView = (WebView) findViewByIdStr("web_content");
			WebSettings settings = webView.getSettings();
			// Script, DOM storage and script-opened windows are enabled before the bridge and
			// clients are attached and before loadUrl, so the first page load already has them.
			settings.setJavaScriptEnabled(true);
			settings.setDomStorageEnabled(true);
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			webView.addJavascriptInterface(jsInterface, jsInterfaceName);
			webView.setWebViewClient(new InterceptingWebViewClient());
			webView.setWebChromeClient(new DialogChromeClient());
			webView.loadUrl(url);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Analytics.onResume(this);
		Analytics.onEvent(this, "event_resume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Analytics.onPause(this);
	}

	/**
	 * Back always closes the activity instead of going back through the page history.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Page script can call only the methods marked JavascriptInterface. They run off the main
	 * thread, so each one forwards its work through messageHandler.
	 */
	private class JsInterface {

		@JavascriptInterface
		public void close() {
			messageHandler.sendEmptyMessage(msgClose);
		}

		@JavascriptInterface
		public void share(int shareMedia) {
			// The media value is boxed to Integer in msg.obj and unboxed again by the msgShare
			// case.
			Message msg = new Message();
			msg.what = msgShare;
			msg.obj = shareMedia;
			messageHandler.sendMessage(msg);
		}

		/**
		 * The page passes an int that indexes SHARE_MEDIA.values(), so it must send an enum
		 * ordinal; the ordinal of QQ, for example, selects SHARE_MEDIA.QQ.
		 */
		@JavascriptInterface
		public void share(int shareMedia, String content, String title,
				String imageUrl, String jumpUrl) {
			ShareData data = new ShareData();
			data.media = SHARE_MEDIA.values()[shareMedia];
			data.title = title;
			data.content = content;
			data.image = imageUrl;
			data.targetUrl = jumpUrl;

			Message msg = new Message();
			msg.what = msgShareData;
			msg.obj = data;
			messageHandler.sendMessage(msg);
		}

		@JavascriptInterface
		public void startDownload(int id) {
			Message msg = new Message();
			msg.what = msgDownload;
			msg.obj = id;
			messageHandler.sendMessage(msg);
		}

	}

	/**
	 * Returning true tells the WebView that this client handles the dialog, so the page script
	 * waits until the JsResult given to the listeners is confirmed or cancelled.
	 */
	class DialogChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			AlertDialogView dialog = new AlertDialogView(EventActivity.this);
			dialog.setTitle(message);
			// An alert gets only an OK button, and dismissing the dialog goes to
			// JsDialogCancelListener with the same result.
			dialog.setShowCancelButton(false);
			dialog.setConfirmTextRes(resIdUtil.getStringId("ok"));
			dialog.setOkListener(new JsConfirmClickListener(this, result, dialog));
			dialog.setOnCancelListener(new JsDialogCancelListener(this, result));
			dialog.show();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result) {
			AlertDialogView dialog = new AlertDialogView(EventActivity.this);
			dialog.setTitle(message);
			dialog.setCancelTextRes(resIdUtil.getStringId("cancel"));
			dialog.setConfirmTextRes(resIdUtil.getStringId("ok"));
			dialog.setCancelListener(new JsCancelClickListener(this, result, dialog));
			dialog.setOkListener(new JsConfirmDialogClickListener(this, result,
					dialog));
			dialog.setOnCancelListener(new JsDialogCancelListener(this, result));
			dialog.show();
			return true;
		}
	}

	private class InterceptingWebViewClient extends WebViewClient {

		// 只放行白名单域名下的 http/https 请求，其余返回空响应
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			// This value stays empty for schemes other than http or https and when there is no
			// host, so such requests fall through to the empty response at the end.
			String lowerHost = "";
			Uri uri = Uri.parse(url);
			String scheme = uri.getScheme();
			if ("http".equalsIgnoreCase(scheme)
					|| "https".equalsIgnoreCase(scheme)) {
				String host = uri.getHost();
				if (host != null) {
					lowerHost = host.toLowerCase(Locale.US);
				}
			}
			if (!TextUtils.isEmpty(lowerHost)) {
				boolean isTrusted = false;
				for (String s : AppConfig.allowedHostSuffixes) {
					if (hostMatches(lowerHost, s)) {
						isTrusted = true;
						break;
					}
				}
				// Returning null lets the WebView load the request as usual. A response with a
				// null MIME type, encoding and stream gives the page no content for that request.
				if (isTrusted)
					return null;
				else
					return new WebResourceResponse(null, null, null);
			}
			return new WebResourceResponse(null, null, null);
		}

		/**
		 * Matches an already lower-cased host against one configured suffix. A suffix with a
		 * leading dot matches subdomains and the bare domain, so ".example.com" matches
		 * "a.example.com" and "example.com". Without the dot, the suffix matches the exact host or
		 * any subdomain. Because a dot is put in front before the endsWith check, "myexample.com"
		 * does not match "example.com".
		 */
		private boolean hostMatches(String host, String suffix) {
			if (TextUtils.isEmpty(suffix)) {
				return false;
			}
			String s = suffix.toLowerCase(Locale.US);
			if (s.startsWith(".")) {
				return host.endsWith(s) || host.equals(s.substring(1));
			}
			return host.equals(s) || host.endsWith("." + s);
		}

	}

	private class MessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {

			case msgClose:
				finish();
				break;

			// The page picks the platform by ordinal, and each platform gets fixed title, content
			// and download link from resources. QQ uses its own icon, and any other ordinal is
			// reported as unexpected.
			case msgShare:
				int shareMedia = (Integer) msg.obj;
				if (shareMedia == SHARE_MEDIA.WEIXIN_CIRCLE.ordinal()) {
					String shareTitle = getString(resIdUtil
							.getStringId("share_weixin_circle_title"));
					String shareContent = getString(resIdUtil
							.getStringId("share_content_other"));
					int shareIcon = resIdUtil.getDrawableId("share_image");
					String url = "http://app.example/client/autodownload";
					shareManager.share(SHARE_MEDIA.WEIXIN_CIRCLE, shareTitle,
							shareContent, shareIcon, url);
				} else if (shareMedia == SHARE_MEDIA.WEIXIN.ordinal()) {
					String shareTitle = getString(resIdUtil
							.getStringId("app_name"));
					String shareContent = getString(resIdUtil
							.getStringId("share_content_friends"));
					int shareIcon = resIdUtil.getDrawableId("share_image");
					String url = "http://app.example/client/autodownload";
					shareManager.share(SHARE_MEDIA.WEIXIN, shareTitle,
							shareContent, shareIcon, url);
				} else if (shareMedia == SHARE_MEDIA.QQ.ordinal()) {
					String shareTitle = getString(resIdUtil
							.getStringId("app_name"));
					String shareContent = getString(resIdUtil
							.getStringId("share_content_friends"));
					int shareIcon = resIdUtil.getDrawableId("share_image_qq");
					String url = "http://app.example/client/autodownload";
					shareManager.share(SHARE_MEDIA.QQ, shareTitle,
							shareContent, shareIcon, url);
				} else {
					DebugUtils.reportUnexpected();
				}
				break;

			case msgShareData:
				ShareData data = (ShareData) msg.obj;
				SHARE_MEDIA media = data.media;
				String shareTitle = data.title;
				String shareContent = data.content;
				String shareImage = data.image;
				String jumpUrl = data.targetUrl;
				// For WEIXIN_CIRCLE the title comes before the content. For WEIXIN, QZONE and QQ
				// the title and content arguments trade places.
				if (media == SHARE_MEDIA.WEIXIN_CIRCLE) {
					shareManager.shareWithImageUrl(media, shareTitle, shareContent,
							shareImage, jumpUrl);
				} else if (media == SHARE_MEDIA.WEIXIN
						|| media == SHARE_MEDIA.QZONE
						|| media == SHARE_MEDIA.QQ) {
					shareManager.shareWithImageUrl(media, shareContent, shareTitle,
							shareImage, jumpUrl);
				} else if (media == SHARE_MEDIA.SINA
						|| media == SHARE_MEDIA.TENCENT) {
					// SINA and TENCENT get the title joined with the fixed download link as their
					// text, with empty first and target-URL arguments. Any other media falls
					// through and nothing is shared.
					String leadInWords = shareTitle
							+ "http://app.example/client/autodownload";
					shareManager.shareWithImageUrl(media, "", leadInWords,
							shareImage, "");
				}
				break;

			case msgDownload:
				// The id arrives boxed from startDownload, and the download starts on the main
				// thread with this activity as its context.
				int packageId = (Integer) msg.obj;
				DownloadManager.download(EventActivity.this, packageId, false);
				break;

			default:
				DebugUtils.logUnknownType(msg.what);
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passed on to the share manager, which was built with this activity and holds the
		// ShareListener.
		shareManager.onActivityResult(requestCode, resultCode, data);
	}

	private class ShareListener implements SocializeListeners.SnsPostListener {
		@Override
		public void onStart() {

		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int stCode,
				SocializeEntity entity) {
			// Completion is only logged, with the status code and the platform; the user sees
			// nothing.
			String showText = "ShareComplete: " + stCode + "    SHARE_MEDIA: "
					+ platform;
			Log.i("EventActivity", showText);
		}
	}

	/**
	 * Carries the five arguments of the full share call from the bridge thread to the handler in
	 * msg.obj.
	 */
	private class ShareData {
		SHARE_MEDIA media;
		String title;
		String content;
		String image;
		String targetUrl;
	}

}
