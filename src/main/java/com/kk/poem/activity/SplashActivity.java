/*
 * Startup screen that makes sure the two bundled databases on external storage exist and are
 * current before handing off to MainActivity. onCreate starts an optional update check and picks
 * either a first-launch guide view or the normal splash view. It then either reports a missing SD
 * card at once or starts UpdateThread. UpdateThread compares each installed database's version
 * with the number in its asset info file, copies missing or stale ones from the assets, and posts
 * progress, error and done messages to SplashHandler, which updates the visible view on the main
 * thread. A finish without errors sets the static skipSplash flag, so later launches in the same
 * process go straight to MainActivity.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.kk.poem.db.guji.GujiDatabase;
import com.kk.poem.analytics.Analytics;
import com.kk.poem.util.DebugUtils;
import com.kk.poem.util.FileUtil;
import com.kk.poem.view.SplashGuildView;
import com.kk.poem.view.SplashView;
import com.kk.poem.yiwen.YiwenDatabase;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SplashActivity extends ResIDActivity implements UmengDialogButtonListener, UmengUpdateListener{
	private static final String LOG_TAG = "KKPOEM_MainActivity";
	/**
	 * Message codes sent to SplashHandler from onCreate and UpdateThread. MSG_DONE comes last on
	 * every path, so an error posted before it has already set errorShown when it is handled.
	 */
	private static final int MSG_SDCARD_NOT_FOUND = 0x1;
	private static final int MSG_SDCARD_FULL = 0x2;
	private static final int MSG_SDCARD_REBOOT = 0x3;
	private static final int MSG_PROGRESS = 0x4;
	private static final int MSG_DONE = 0x5;
	/**
	 * Each database asset is paired with an info asset whose text is that database's integer
	 * version.
	 */
	private static final String GUJI_DB_ASSET = "guji.db";
	private static final String GUJI_INFO_ASSET = "guji.info";
	private static final String GUJI_YIWEN_DB_ASSET = "guji_yiwen.db";
	private static final String GUJI_YIWEN_INFO_ASSET = "guji_yiwen.info";
	private static final String PREF_NAME = "share";
	private static final String PREF_IS_FIRST = "isFirst";
	/**
	 * Static, so it outlives this activity and stays set for the rest of the process once a check
	 * finishes without error.
	 */
	private static boolean skipSplash = false;
	/**
	 * Set by SplashHandler on any storage error; it controls whether back is allowed and whether
	 * skipSplash gets set.
	 */
	private boolean errorShown;
	private SplashHandler handler;
	private SplashView splashView;
	private SplashGuildView guildView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the skip branch, so the update check and feedback sync happen on every
		// launch.
		checkUpdate();
		// FLAG_ACTIVITY_CLEAR_TOP reuses a MainActivity already in the task by closing the
		// activities above it; the splash then finishes without setting any view.
		if(skipSplash){
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}else{
			// Created on the main thread, so messages posted from UpdateThread are handled there
			// and may safely change the views.
			handler = new SplashHandler();
			// The flag is cleared as soon as the guide view is chosen, so the guide shows only
			// once even if startup then fails.
			if(isFirstLaunch()){
				guildView = new SplashGuildView(this);
				setContentView(guildView);
				setFirstLaunch(false);
			}else{
				splashView = new SplashView(this);
				setContentView(splashView);
			}
			// Both messages pass through the same queue in order, so NOT_FOUND sets errorShown
			// before DONE is handled; no database work is attempted.
			if(!FileUtil.isSdcardAvailable()){
				handler.sendEmptyMessage(MSG_SDCARD_NOT_FOUND);
				handler.sendEmptyMessage(MSG_DONE);
				Analytics.onEvent(this, "splash_update_database", "splash_key_result", "splash_value_without_sdcard");
			}else{
				UpdateThread updateThread = new UpdateThread();
				updateThread.start();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Analytics.onResume(this);
		Analytics.onEvent(this, "splash_resume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Analytics.onPause(this);
	}

	@Override
	public void onBackPressed() {
		// Back is ignored unless an error has been shown, so the user cannot leave while the
		// databases are being checked or copied.
		if(errorShown){
			super.onBackPressed();
		}
	}

	@Override
	public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
		// Only the has-update status opens a dialog and logs an event; the other listed statuses
		// are only logged, and unlisted ones are ignored.
		switch(updateStatus){
			case 0: // has update
				UmengUpdateAgent.showUpdateDialog(this, updateInfo);
				Analytics.onEvent(SplashActivity.this, "update_dialog_resume");
				Log.i(LOG_TAG, "UpdateStatus: has update");
				break;
			case 1: // has no update
				Log.i(LOG_TAG, "UpdateStatus: has no update");
				break;
			case 2: // none wifi
				Log.i(LOG_TAG, "UpdateStatus: none wifi");
				break;
			case 3: // time out
				Log.i(LOG_TAG, "UpdateStatus: time out");
				break;
		}
	}

	@Override
	public void onClick(int status) {
		// Only status 5 is reported to analytics; 6 and 7 are only logged, and other values are
		// ignored.
		switch(status){
			case 5:
				Analytics.onEvent(SplashActivity.this, "update_dialog_confirm");
				Log.i(LOG_TAG, "UpdateChoose: User chooses update");
				break;
			case 6:
				Log.i(LOG_TAG, "UpdateChoose: User chooses cancel");
				break;
			case 7:
				Log.i(LOG_TAG, "UpdateChoose: User chooses ignore");
				break;
		}
	}

	private void checkUpdate(){
		MobclickAgent.updateOnlineConfig(this);
		// The upgrade runs only when the online config value is exactly "on"; calling equals on
		// the literal means a null value cannot throw. The listeners are registered before
		// update() so its callbacks reach this activity.
		String updateConfig = MobclickAgent.getConfigParams(this, "open_umeng_upgrade");
		if(("on").equals(updateConfig)){
			UmengUpdateAgent.silentUpdate(this);
			UmengUpdateAgent.setUpdateListener(this);
			UmengUpdateAgent.setDialogListener(this);
			UmengUpdateAgent.update(this);
		}
		new FeedbackAgent(this).sync();
	}

	private boolean isFirstLaunch(){
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		// A missing key counts as a first launch.
		return prefs.getBoolean(PREF_IS_FIRST, true);
	}

	private void setFirstLaunch(boolean isFirst){
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREF_IS_FIRST, isFirst);
		// commit writes synchronously, so the flag is stored before onCreate continues.
		editor.commit();
	}

	private class SplashHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				case MSG_SDCARD_NOT_FOUND:
					errorShown = true;
					// onCreate assigns exactly one of splashView and guildView, so a null
					// splashView means the guide is showing.
					if(splashView == null){
						guildView.setFailedPromptRes(resIdUtil.getStringId("splash_open_failed"));
						guildView.setFailedReasonRes(resIdUtil.getStringId("splash_sdcard_notfound"));
					}else{
						splashView.setFailedPrompt(resIdUtil.getStringId("splash_open_failed"));
						splashView.setFailedReason(resIdUtil.getStringId("splash_sdcard_notfound"));
					}
					break;
				case MSG_SDCARD_FULL:
					errorShown = true;
					if(splashView == null){
						guildView.setFailedPromptRes(resIdUtil.getStringId("splash_update_failed"));
						guildView.setFailedReasonRes(resIdUtil.getStringId("splash_sdcard_full"));
					}else{
						splashView.setFailedPrompt(resIdUtil.getStringId("splash_update_failed"));
						splashView.setFailedReason(resIdUtil.getStringId("splash_sdcard_full"));
					}
					break;
				case MSG_SDCARD_REBOOT:
					errorShown = true;
					if(splashView == null){
						guildView.setFailedPromptRes(resIdUtil.getStringId("splash_update_failed"));
						guildView.setFailedReasonRes(resIdUtil.getStringId("splash_sdcard_reboot"));
					}else{
						splashView.setFailedPrompt(resIdUtil.getStringId("splash_update_failed"));
						splashView.setFailedReason(resIdUtil.getStringId("splash_sdcard_reboot"));
					}
					break;
				case MSG_PROGRESS:
					// Progress is shown only on the regular splash view; the guide view gets no
					// progress indicator.
					if(splashView != null){
						splashView.setUpdatingVisible(true);
					}
					break;
				case MSG_DONE:
					// skipSplash is set only when no error was handled before this message.
					if(!errorShown){
						skipSplash = true;
					}
					if(splashView == null){
						guildView.onUpdateCheckDone(errorShown);
					}else{
						splashView.setUpdatingVisible(false);
						splashView.onUpdateResult(errorShown);
					}
					break;
				default:
					DebugUtils.logUnknownType(msg.what);
			}
		}
	}

	private class UpdateThread extends Thread{
		@Override
		public void run() {
			super.run();
			// In debug mode this deletes the guji file, which forces the missing-file branch below
			// to copy it again.
			clearOldDatabase();
			// Maps each asset name to the destination path of a database that needs copying.
			Map<String, String> dbDueUpdate = new HashMap<String, String>();
			GujiDatabase gujiDB = GujiDatabase.getInstance();
			if(gujiDB.dbFileExists()){
				int currentVersion = gujiDB.getVersion();
				int assetVersion = readAssetVersion(GUJI_INFO_ASSET);
				// Example: an installed version of 3 and info text of 4 queue a copy, and the
				// database is closed first so its file can be replaced. A failed info read returns
				// 0, which never exceeds a non-negative installed version, so the existing file is
				// kept.
				if(currentVersion < assetVersion){
					gujiDB.close();
					dbDueUpdate.put(GUJI_DB_ASSET, gujiDB.getDictDir() + gujiDB.getDbFileName());
				}
			}else{
				// A missing file is copied whatever its info asset says.
				dbDueUpdate.put(GUJI_DB_ASSET, gujiDB.getDictDir() + gujiDB.getDbFileName());
			}
			YiwenDatabase yiwenDB = YiwenDatabase.getInstance();
			if(yiwenDB.dbFileExists()){
				int currentVersion = yiwenDB.getVersion();
				int assetVersion = readAssetVersion(GUJI_YIWEN_INFO_ASSET);
				if(currentVersion < assetVersion){
					yiwenDB.close();
					dbDueUpdate.put(GUJI_YIWEN_DB_ASSET, yiwenDB.getDictDir() + yiwenDB.getDbFileName());
				}
			}else{
				dbDueUpdate.put(GUJI_YIWEN_DB_ASSET, yiwenDB.getDictDir() + yiwenDB.getDbFileName());
			}
			
			// MSG_DONE is sent whether or not anything was copied and whether or not a copy
			// failed.
			if(dbDueUpdate.size() > 0){
				handler.sendEmptyMessage(MSG_PROGRESS);
				updateDatabases(dbDueUpdate);
			}
			handler.sendEmptyMessage(MSG_DONE);
		}

		private void clearOldDatabase() {
			if(DebugUtils.isDebugMode()){
				GujiDatabase gujiDB = GujiDatabase.getInstance();
				String gujiDBFile = gujiDB.getDictDir() + gujiDB.getDbFileName();
				File guji = new File(gujiDBFile);
				if(guji.exists()){
					guji.delete();
				}
			}
		}

		/**
		 * Reads the whole info asset, using available() as its size, and parses it as a decimal
		 * integer. Any I/O or parse error is reported and yields 0. Integer.valueOf rejects
		 * surrounding whitespace, so the text must hold only digits.
		 */
		private int readAssetVersion(String assetInfo) {
			int version = 0;
			byte[] infoData = null;
			try {
				InputStream infoInputStream = getAssets().open(assetInfo);
				infoData = new byte[infoInputStream.available()];
				infoInputStream.read(infoData);
				infoInputStream.close();
			} catch (IOException e) {
				// The first frame of a new Throwable is this method, which gives a file:line key
				// for the error report.
				StackTraceElement errElement = new Throwable().getStackTrace()[0];
				Analytics.reportError(errElement.getFileName()+":"+errElement.getLineNumber(), e.toString());
				return version;
			}
			String infoString = new String(infoData);
			try{
				version = Integer.valueOf(infoString);
			}catch(NumberFormatException e){
				StackTraceElement errElement = new Throwable().getStackTrace()[0];
				Analytics.reportError(errElement.getFileName()+":"+errElement.getLineNumber(), e.toString());
			}
			return version;
		}

		private boolean updateDatabases(Map<String, String> dbDueUpdate){
			// needs at least 64 MB of free space
			if(FileUtil.getAvailableSize() < 67108864L){
				handler.sendEmptyMessage(MSG_SDCARD_FULL);
				Analytics.onEvent(SplashActivity.this, "splash_update_database", "splash_key_result", "splash_value_sdcard_full");
				return false;
			}
			// Copying stops at the first failure, and files copied earlier in the loop stay in
			// place; HashMap gives no fixed order between the two databases.
			for(String assetDB : dbDueUpdate.keySet()){
				String dbFilePath = dbDueUpdate.get(assetDB);
				if(!copyAssetToFile(assetDB, dbFilePath)){
					handler.sendEmptyMessage(MSG_SDCARD_REBOOT);
					Analytics.onEvent(SplashActivity.this, "splash_update_database", "splash_key_result", "splash_value_update_failed");
					return false;
				}
			}
			Analytics.onEvent(SplashActivity.this, "splash_update_database", "splash_key_result", "splash_value_succ");
			return true;
		}

		/**
		 * An existing file is deleted first; if the delete fails, false is returned without
		 * opening the asset.
		 */
		private boolean copyAssetToFile(String assetName, String dbFilePath){
			boolean result = true;
			File dbFile = new File(dbFilePath);
			if(dbFile.exists()){
				boolean deleteFlag = dbFile.delete();
				if(!deleteFlag){
					return false;
				}
			}
			// try-with-resources closes both streams even when a read or write throws.
			try (InputStream assetStream = getAssets().open(assetName);
					OutputStream fileStream = new FileOutputStream(dbFile)) {
				byte[] buffer = new byte[4096];
				int length;
				// read returns -1 at end of stream, which ends the loop; each chunk of up to 4096
				// bytes is written with its actual length.
				while ((length = assetStream.read(buffer)) > 0) {
					fileStream.write(buffer, 0, length);
				}
			} catch (IOException e) {
				result = false;
				StackTraceElement errElement = new Throwable().getStackTrace()[0];
				Analytics.reportError(errElement.getFileName()+":"+errElement.getLineNumber(), e.toString());
			}
			return result;
		}
	}
}
