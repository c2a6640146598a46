/*
 * Dismisses the given AlertDialogView on any click of the view this listener is attached to.
 */
package com.kk.poem.activity;

import android.view.View;

import com.kk.poem.view.AlertDialogView;

/**
 * 关闭对话框
 * 
 */
final class DismissClickListener implements View.OnClickListener {
	
	/** 对话框 */
	final AlertDialogView dialog ;
	
	DismissClickListener(AlertDialogView dialog) {
		this.dialog = dialog ;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss() ;
	}

}
