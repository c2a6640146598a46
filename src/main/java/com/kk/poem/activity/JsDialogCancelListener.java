/*
 * When the dialog is cancelled, for example with the back key, cancels the JsResult so the page's
 * script is not left waiting for an answer.
 */
package com.kk.poem.activity;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * 对话框被取消时取消 JS 结果
 * 
 *
 */
class JsDialogCancelListener implements DialogInterface.OnCancelListener {
	
	final EventActivity.DialogChromeClient handler ;
	
	final JsResult result ;
	
	JsDialogCancelListener(EventActivity.DialogChromeClient handler, JsResult result) {
		this.handler = handler ;
		this.result = result ;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		result.cancel() ;
	}

}
