/*
 * Click handler that only dismisses the AlertDialogView given to its constructor. Each instance is
 * bound to one dialog, so each dialog needs its own listener.
 */
package com.kk.poem.activity;

import android.view.View;

import com.kk.poem.view.AlertDialogView;

class DialogDismissClickListener implements View.OnClickListener {

    final DetailActivity activity ;
    
    final AlertDialogView dialog;

    DialogDismissClickListener(DetailActivity activity, AlertDialogView dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }

}
