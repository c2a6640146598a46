/*
 * Handles a click on a DetailActivity package dialog. It asks FileUtil.checkStorage whether the
 * package type may be downloaded, then starts the download through DownloadManager and shows a
 * start toast, and finally dismisses the dialog.
 */
package com.kk.poem.activity;

import android.view.View;

import com.kk.poem.download.DownloadManager;
import com.kk.poem.util.FileUtil;
import com.kk.poem.view.AlertDialogView;

class PackageDownloadClickListener implements View.OnClickListener {

    final DetailActivity activity;
    
    /**
     * Passed unchanged to both the storage check and the download call, so both act on the same
     * package.
     */
    final int packageType;
    
    final AlertDialogView dialog ;

    PackageDownloadClickListener(DetailActivity activity, int packageType, AlertDialogView dialog) {
        this.activity = activity;
        this.packageType = packageType;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The download starts only when FileUtil.checkStorage allows it. The dialog is dismissed
        // either way.
        if (FileUtil.checkStorage(activity, packageType)) {
            DownloadManager.download(activity, packageType, false);

            activity.showToastShortMsgByIdStr("package_download_start");
        }
        dialog.dismiss();
    }

}
