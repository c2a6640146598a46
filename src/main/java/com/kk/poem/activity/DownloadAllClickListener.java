/*
 * Closes the confirmation dialog first, then starts a DownloadActivity.MovePackageTask built from
 * the old and new package paths.
 */
package com.kk.poem.activity;

import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import com.kk.poem.view.AlertDialogView;

/**
 * 关闭对话框后启动后台任务
 *
 *
 */
class DownloadAllClickListener implements View.OnClickListener {
	
	final DownloadActivity activity ;
	
	/**
	 * 弹出的对话框
	 */
	final AlertDialogView dialog ;
	
	final String oldPath ;

	final String newPath ;
	
	DownloadAllClickListener(DownloadActivity activity, AlertDialogView dialog, String oldPath, String newPath) {
		this.activity = activity ;
		this.dialog = dialog ;
		this.oldPath = oldPath ;
		this.newPath = newPath ;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss() ;
		
		DownloadActivity.MovePackageTask task = activity.new MovePackageTask(activity, oldPath, newPath) ;
		// From API 11, execute() runs tasks one at a time, so the thread pool executor lets this
		// task run beside other tasks; older releases already run execute() in parallel.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) ;
		} else {
			task.execute() ;
		}
	}
}
