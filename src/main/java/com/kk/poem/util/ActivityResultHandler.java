package com.kk.poem.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

/**
 * Shares text and a link through Android's share chooser, and tells the share listener how the
 * share ended when the activity hands its result here. The share is text only, so the image
 * arguments are not sent.
 */
public class ActivityResultHandler {

	private static final int REQUEST_SHARE = 0x5348;

	/** The status codes the share listener gets. */
	private static final int STATUS_SUCCESS = 200;
	private static final int STATUS_CANCELLED = 40000;

	private final Activity activity;
	private SocializeListeners.SnsPostListener listener;
	private SHARE_MEDIA sharingMedia;

	public ActivityResultHandler(Activity activity) {
		this.activity = activity;
	}

	public void setShareListener(SocializeListeners.SnsPostListener listener) {
		this.listener = listener;
	}

	public void share(SHARE_MEDIA media, String title, String content, Bitmap image, String url) {
		send(media, title, content, url);
	}

	public void share(SHARE_MEDIA media, String title, String content, int imageResId, String url) {
		send(media, title, content, url);
	}

	public void shareWithImageUrl(SHARE_MEDIA media, String title, String content, String imageUrl, String url) {
		send(media, title, content, url);
	}

	/** Call from the activity's onActivityResult; results of other requests are ignored. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_SHARE || sharingMedia == null) {
			return;
		}
		SHARE_MEDIA media = sharingMedia;
		sharingMedia = null;
		if (listener != null) {
			int status = resultCode == Activity.RESULT_OK ? STATUS_SUCCESS : STATUS_CANCELLED;
			listener.onComplete(media, status, new SocializeEntity());
		}
	}

	private void send(SHARE_MEDIA media, String title, String content, String url) {
		String text = TextUtils.isEmpty(url) ? content : content + " " + url;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		sharingMedia = media;
		if (listener != null) {
			listener.onStart();
		}
		activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_SHARE);
	}
}
