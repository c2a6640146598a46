/*
 * Click handler that dismisses the AlertDialogView passed at construction whenever the view it is
 * attached to is clicked.
 */
package com.kk.poem.view;

import android.view.View;

class DialogButtonListener implements View.OnClickListener {

	final SdcardPickerDialog picker;

	final AlertDialogView dialog;

	DialogButtonListener(SdcardPickerDialog picker, AlertDialogView dialog) {
		this.picker = picker;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
