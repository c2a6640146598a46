/*
 * Answers a WebView JavaScript dialog with confirm, which a page's confirm() call sees as true,
 * then closes the AlertDialogView.
 */
package com.kk.poem.activity;

import android.view.View;
import android.webkit.JsResult;

import com.kk.poem.view.AlertDialogView;

/**
 * 确认 JS 对话框并关闭
 * 
 *
 */
class JsConfirmClickListener implements View.OnClickListener {
	
	final JsResult result ;
	
	final AlertDialogView dialog ;
	
	final EventActivity.DialogChromeClient handler ;
	
	JsConfirmClickListener(EventActivity.DialogChromeClient handler, JsResult result, AlertDialogView dialog) {
		this.handler = handler ;
		this.result = result ;
		this.dialog = dialog ;
	}

	@Override
	public void onClick(View v) {
		// The page's script waits until confirm or cancel is called on the result.
		result.confirm() ;
		dialog.dismiss();
	}

}
