/*
 * Shows one poem and, on request, its annotation, translation and appreciation texts in a single
 * reused content view. onCreate reads the "_id" extra, finishes on a non-positive id, finds the
 * neighbouring ids in the shared poemIds order, and asks ApiClient for the poem. onDataLoaded
 * stores the poem, saves it as a bookmark record, displays it, and only then requests the three
 * companion texts, whose results are kept in fields until checkCurrentItem shows one by index. The
 * activity also drives the share dialog, a one-time overlay stored in preferences, and the font
 * size setting.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.kk.poem.analytics.Analytics;
import com.kk.poem.data.ApiClient;
import com.kk.poem.data.ChapterLoader;
import com.kk.poem.api.ApiCallback;
import com.kk.poem.data.ShangxiLoader;
import com.kk.poem.data.ZhujieLoader;
import com.kk.poem.data.poem.PoemTable.BookChapter;
import com.kk.poem.data.shangxi.ShangxiTable;
import com.kk.poem.yiwen.yiwenTable;
import com.kk.poem.data.zhujie.ZhujieTable;
import com.kk.poem.download.DownloadManager;
import com.kk.poem.provider.PreferenceStore;
import com.kk.poem.util.ActivityResultHandler;
import com.kk.poem.util.BookmarkStore;
import com.kk.poem.util.DebugUtils;
import com.kk.poem.util.FileUtil;
import com.kk.poem.util.NetworkUtil;
import com.kk.poem.util.ResourceHelper;
import com.kk.poem.util.AppConfig.BookRecord;
import com.kk.poem.view.AlertDialogView;
import com.kk.poem.view.FontSizePopup;
import com.kk.poem.view.ReadView;
import com.kk.poem.view.ShareDialogView;
import com.kk.poem.view.VerticalTextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DetailActivity extends ResIDActivity implements View.OnClickListener,
       ApiCallback.Callback, FontSizePopup.FontResetListener {

	/**
	 * Preferences file and key recording whether the one-time overlay has already been dismissed.
	 */
	static final String PREF_NAME_ONESHOW = "oneshow";
	static final String KEY_IS_SHOW = "isShow";
 
	/**
	 * Static so that the static getPackageIdByType can use it; it is only assigned in onCreate, so
	 * that method depends on an instance having been created first.
	 */
	protected static ResourceHelper resHelper;
	/**
	 * Shared insertion-ordered set with no duplicates; its order defines which poems count as
	 * previous and next.
	 */
	public static Set<Integer> poemIds = new LinkedHashSet<Integer>();

	/**
	 * -1 means there is no neighbouring poem in that direction.
	 */
	int prevPoemId = -1;
	int nextPoemId = -1;

	private int poemId;

	BookChapter poemInfo;
	private ZhujieTable.Entry zhujieInfo;
	private yiwenTable.Entry yiwenInfo;
	private ShangxiTable.Entry shangxiInfo;
	boolean flingEnabled = false;
	String downloadUrl;
	ActivityResultHandler shareHandler;

	int[] idArray;

	int index;
	private int currentIndex;
	private Handler handler;
	private VerticalTextView titleView;
	private ReadView contentView;
	private ImageButton backButton;
	private ImageButton shareButton;

	private GestureDetector gestureDetector;
	private ImageButton navButton;

	/**
	 * Values returned by getDownloadState.
	 */
	private static final int STATE_DOWNLOADING = 2;
	private static final int STATE_UPDATE_AVAILABLE = 3;
	private static final int STATE_NEED_DOWNLOAD = 4;
	private static final int STATE_UPDATING = 6;
	private static final int STATE_DOWNLOADED = 7;
	private static final int STATE_PACKAGE_PENDING = 9;
	private static final int STATE_UPGRADE = 10;

	private static final int STATE_NORMAL = 1;
	private static final int STATE_NONE = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(resIdUtil.getLayoutId("detail_main"));
		resHelper = new ResourceHelper(getResources(),getApplicationContext());

		handler = new Handler();

		initViews();

		Intent intent = getIntent();
		poemId = intent.getIntExtra("_id", 0);

		// A missing extra yields the default 0, so the activity also closes when no id was passed,
		// before any loading starts.
		if (poemId <= 0) {
			finish();
			return;
		}

		// Copied into a list because a Set has no positional access.
		List<Integer> poemIdList = new ArrayList<Integer>();
		poemIdList.addAll(poemIds);

		// ids of the poems before and after the current one
		int index = poemIdList.indexOf(poemId);
		if (index - 1 >= 0) {
			prevPoemId = poemIdList.get(index - 1);
		}

		if (index >= 0 && index + 1 < poemIdList.size()) {
			nextPoemId = poemIdList.get(index + 1);
		}

		handler.postDelayed(new EnableFlingRunnable(this), 500);

		// Requests the poem itself; onDataLoaded treats type 1 as a BookChapter and starts the
		// companion loads from there.
		ApiClient.getInstance(this).load(1, poemId,
				8231L, DetailActivity.this);
		gestureDetector = new GestureDetector(this,
				new DetailGestureListener(this));
		// The overlay stays visible until it is tapped; onClick then hides it and stores true, so
		// later launches skip it.
		SharedPreferences prefs = this.getSharedPreferences(PREF_NAME_ONESHOW,
				Activity.MODE_PRIVATE);
		boolean isShow = prefs.getBoolean(KEY_IS_SHOW, false);
		if (!isShow) {
			View oneView = findViewByIdStr("oneView");
			oneView.setOnClickListener(this);
			oneView.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		Analytics.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		Analytics.onPause(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch that reaches the activity is passed only to the gesture detector, and its
		// result decides whether the event counts as consumed.
		return gestureDetector.onTouchEvent(event);
	}

	private void initViews() {
		backButton = (ImageButton) findViewByIdStr("image_back");
		shareButton = (ImageButton) findViewByIdStr("uselessid_share");

		titleView = (VerticalTextView) findViewByIdStr("poem_name_tv");
		contentView = (ReadView) findViewByIdStr("text_poem_content");
		

		backButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		// Applied from the stored setting before any text loads; onFontReset reuses the same path
		// for later changes.
		applyTextSize(PreferenceStore.getFontSize(this));

	}

	private void showPoem(BookChapter p) {
		if(p != null){
			titleView.setText(p.title);
			// The poem is centred while the other texts are left-aligned. Because the view is
			// shared, each show sets gravity again, but the empty-placeholder branches leave
			// whatever gravity was there before.
			String content = p.content + "\n";
			contentView.setText(content);
			contentView.setGravity(Gravity.CENTER);

		}
	}


	private void showZhujie(ZhujieTable.Entry entry) {
		// A null entry or empty text shows a placeholder string instead.
		if (entry == null || TextUtils.isEmpty(entry.text)) {
			contentView.setText(getString(resIdUtil.getStringId("empty_zhujie")));
		} else {
			String content = entry.text + "\n";
			contentView.setText(content);
			contentView.setGravity(Gravity.LEFT);
		}
	}

	private void showYiwen(yiwenTable.Entry entry) {
		if (entry == null || TextUtils.isEmpty(entry.text)) {
			contentView.setText(getString(resIdUtil.getStringId("empty_yiwen")));
		} else {
			String content = entry.text + "\n";
			contentView.setText(content);
			contentView.setGravity(Gravity.LEFT);
		}
	}

	private void showShangxi(ShangxiTable.Entry entry) {
		if (entry == null || TextUtils.isEmpty(entry.text)) {
			contentView.setText(getString(resIdUtil.getStringId("empty_shangxi")));
		} else {
			String content = entry.text + "\n";
			contentView.setText(content);
			contentView.setGravity(Gravity.LEFT);
		}
	}


	public void sharePoem() {
		// The handler and download URL are built once, on the first share, and reused after that.
		// The token is the MD5 of the poem id joined with a fixed suffix, so each id gets its own
		// token.
		if (shareHandler == null) {
			shareHandler = new ActivityResultHandler(this);

			String idPart = "?id=" + poemId;
			String token = FileUtil.md5((poemId + "YOUR_TOKEN_SALT")
					.getBytes());

			downloadUrl = "http://poem-service.example/client/poemdownload" + idPart + "&token="
					+ token;

		}

		// A new dialog is created on every call; its listener receives this activity.
		ShareDialogView shareDialogView = new ShareDialogView(this);
		shareDialogView.setShareListener(new DetailShareListener(this));
		shareDialogView.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are forwarded only after sharePoem has created the handler.
		if (shareHandler != null) {
			shareHandler.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		// The overlay has no field of its own, so it is matched by its resolved view id.
		int oneViewId = resIdUtil.getViewId("oneView");
		if (v.equals(backButton)) {
			finish();
		} 
		else if (v.equals(shareButton)) {
				sharePoem();
		} else if (v.getId() == oneViewId) {
			View oneView = findViewByIdStr("oneView");
			oneView.setVisibility(View.GONE);
			SharedPreferences prefs = this.getSharedPreferences(
					PREF_NAME_ONESHOW, Activity.MODE_PRIVATE);
			// commit writes synchronously, so the flag is stored before the next onCreate reads
			// it.
			prefs.edit().putBoolean(KEY_IS_SHOW, true).commit();

		}
	}



	/**
	 * Checks run in a fixed order: downloading, pending, downloaded (upgrade or done), newer
	 * version available, then normal. For example, a downloaded package that needs an upgrade
	 * returns STATE_UPGRADE even if hasNewVersion would also be true, because that check is never
	 * reached.
	 */
	private int getDownloadState(int type) {
		if (DownloadManager.isDownloading(type)) {
			return STATE_DOWNLOADING;
		} 
		else if (DownloadManager.isPending(type)) {
			return STATE_PACKAGE_PENDING;
		} else if (DownloadManager.isDownloaded(type)) {
			boolean isNeedUpdate = DownloadManager.needsUpgrade(this, type);
			if (isNeedUpdate) {
				return STATE_UPGRADE;
			} else {
				return STATE_DOWNLOADED;
			}
		} else if (DownloadManager.hasNewVersion(this, type)) {
			return STATE_UPDATE_AVAILABLE;
		} else {
			return STATE_NORMAL;
		}
	}

	private void showDownloadDialog(final int packageType) {

		// A download already in progress only gets a toast. Otherwise Wi-Fi uses the
		// DownloadActivity prompt, other networks use getPackageIdByType, and no network shows a
		// toast and returns.
		if (DownloadManager.isDownloading(packageType)) {
			showToastShortMsgByIdStr("package_downloading_before_dialog");
			return;
		}
		
		int messageId;
		if (NetworkUtil.isWifiConnected(this)){
			messageId = DownloadActivity.getUpgradePromptId(packageType);
		}else if(NetworkUtil.isNetworkAvailable(this)){
			messageId = getPackageIdByType(packageType);
		}else{
			showToastShortMsgByIdStr("without_network_to_download");
			return;
		}

		final AlertDialogView checkDialog = new AlertDialogView(this);
		checkDialog.setTitleRes(messageId);
		checkDialog.setCancelTextRes(resIdUtil.getStringId("no"));
		checkDialog.setConfirmTextRes(resIdUtil.getStringId("yes"));
		checkDialog.setCancelListener(new DialogDismissClickListener(this,
				checkDialog));
		
		// Both buttons receive the dialog so that each can act on it when pressed.
		checkDialog
				.setOkListener(new PackageDownloadClickListener(this,packageType,checkDialog));
		
		checkDialog.show();
	}

	/**
	 * Maps package types 1, 3 and 4 to their prompt strings. Any other type is logged and returns
	 * 0.
	 */
	public static int getPackageIdByType(int packageType) {
		int rs = 0;
		switch (packageType) {
		case 1: {
			rs = resHelper.getStringId("wifi_upgrade_zhujie_package");
			break;
		}
		case 3: {
			rs = resHelper.getStringId("wifi_upgrade_yiwen_package");
			break;
		}
		case 4: {
			rs = resHelper.getStringId("wifi_upgrade_shangxi_package");
			break;
		}
		default:
			DebugUtils.logUnknownType(packageType);
			break;
		}

		return rs;
	}


	@Override
	public void onDataLoaded(int type, Object data) {
		// Null data or data of the wrong class fails the instanceof test and is ignored. Only type
		// 1 affects the display; types 2 to 4 are stored and appear only when checkCurrentItem
		// selects them.
		switch (type) {
		case 1:
			if (data != null && data instanceof BookChapter) {
				poemInfo = (BookChapter) data;
				if (poemInfo != null) {
					// The bookmark record copies the poem's fields and is stamped with the current
					// time in milliseconds.
					BookRecord record = new BookRecord();
					record.id = poemInfo.id;
					record.title = poemInfo.title;
					record.content = poemInfo.content;
					record.author = poemInfo.author;
					record.time = System.currentTimeMillis();
					BookmarkStore.save(this, record);

					showPoem(poemInfo);
				}
				// Companion loads start only after the poem arrives, so a failed poem load never
				// requests them.
				ZhujieLoader.getInstance(this).load(3, poemId, 2L, this);
				ChapterLoader.getInstance(this).load(2, poemId, 2L, this);
				ShangxiLoader.getInstance(this).load(4, poemId, 2L, this);
			}
			break;
		case 2:
			if (data != null && data instanceof yiwenTable.Entry) {
				yiwenInfo = (yiwenTable.Entry) data;
			}
			break;
		case 3:
			if (data != null && data instanceof ZhujieTable.Entry) {
				zhujieInfo = (ZhujieTable.Entry) data;
			}
			break;

		case 4:
			if (data != null && data instanceof ShangxiTable.Entry) {
				shangxiInfo = (ShangxiTable.Entry) data;
			}

			break;
		}
	}

	private void applyTextSize(int fontSizeSetting) {
		// Starts at the medium size, so any setting other than 1, 2 or 3 falls back to medium.
		// getDimension returns pixels, which is why the size is applied with the PX unit.
		float textSize = getResources().getDimension(
				resIdUtil.getDimenId("text_size_mid"));
		switch (fontSizeSetting) {
		case 1:
			textSize = getResources().getDimension(
					resIdUtil.getDimenId("text_size_small"));
			break;
		case 2:
			textSize = getResources()
					.getDimension(resIdUtil.getDimenId("text_size_mid"));
			break;
		case 3:
			textSize = getResources().getDimension(resIdUtil.getDimenId("text_size_big"));
			break;
		default:
			break;
		}
		contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}

	private void emptyHook() {
		
	}

	@Override
	public void onFontReset(int newSetting) {
		applyTextSize(newSetting);
	}

	private void setCurrentIndex(int i) {
		if (currentIndex != i) {
			currentIndex = i;
		}
	}

	protected void checkCurrentItem() {
		// Uses the field index, which defaults to 0, the poem view. Values 1 to 3 pick annotation,
		// translation and appreciation, and any other value changes nothing.
		switch (index) {
		case 0:
			showPoem(poemInfo);
			break;
		case 1:
			showZhujie(zhujieInfo);
			break;
		case 2:
			showYiwen(yiwenInfo);
			break;
		case 3:
			showShangxi(shangxiInfo);
			break;
		}
	}


}
