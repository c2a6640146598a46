/*
 * Shows a page for three downloadable content packages where the user can start, pause, resume,
 * upgrade or delete each one, toggle auto-download and move the package folder to another storage
 * path. Each row is keyed by an integer type (1, 3 or 4). computeState reads DownloadManager to
 * pick each row's starting state, and DownloadStateReceiver then maps local broadcasts about
 * download, unzip, delete and pause events to new states. applyState routes a type to its row, and
 * updateStateViews sets every widget of that row. A row's progress field must be written before
 * its state is applied, because the value is read at that moment.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.kk.poem.download.DownloadManager;
import com.kk.poem.analytics.Analytics;
import com.kk.poem.util.AppConfig;
import com.kk.poem.util.DebugUtils;
import com.kk.poem.util.FileUtil;
import com.kk.poem.util.NetworkUtil;
import com.kk.poem.util.ResourceHelper;
import com.kk.poem.util.SdcardList;
import com.kk.poem.util.StoragePath;
import com.kk.poem.util.TextStyler;
import com.kk.poem.provider.PreferenceStore;
import com.kk.poem.view.AlertDialogView;
import com.kk.poem.view.LoadingDialogView;
import com.kk.poem.view.SdcardPickerDialog;

import java.io.File;
import java.util.List;

/**
 * Implements the click, toggle and storage-picker callbacks itself. onClick and onCheckedChanged
 * therefore tell the source apart by comparing it against the stored widget fields.
 */
public class DownloadActivity extends ResIDActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        SdcardPickerDialog.PathSelectListener {

    /**
     * These values are compared mainly in updateStateViews. 5 and 8 have no constant here and
     * would only be logged.
     */
    private static final int STATE_UNKNOWN = 0;
    private static final int STATE_NOT_DOWNLOADED = 1;
    /**
     * Unlike the other state constants, this one is package-visible, so other classes in the
     * package can refer to it.
     */
    static final int STATE_DOWNLOADING = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_WAITING = 4;
    /**
     * Between a finished download and a finished unzip the row sits in this state. Its progress
     * bar is shown, but unlike in STATE_DOWNLOADING it cannot be clicked to pause.
     */
    private static final int STATE_UNZIPPING = 6;
    private static final int STATE_DOWNLOADED = 7;
    /**
     * Shows the separate delete progress bar and hides the download one.
     */
    private static final int STATE_DELETING = 9;
    /**
     * Chosen by computeState for a downloaded package that DownloadManager reports as having a new
     * version or needing an upgrade. It is the only state other than STATE_DOWNLOADED that makes
     * the row long-clickable for deletion.
     */
    private static final int STATE_UPGRADE = 10;

    /**
     * Static so that the static helpers startDownloadWithPrompt, getDownloadPromptId and
     * getUpgradePromptId can look up string ids. It is assigned in onCreate, so those helpers need
     * an instance of this activity to have been created first; otherwise the field is still null.
     */
    protected static ResourceHelper stringResources;

    private ImageButton closeButton;
    private TextView titleText;

    /**
     * Its checked state mirrors the auto-download preference: it is set from PreferenceStore in
     * initStates and written back in onCheckedChanged.
     */
    private ToggleButton autoDownloadToggle;
    private TextView autoDownloadLabel;
    private TextView autoDownloadDetail;

    /**
     * The whole row is the click target that opens the storage picker.
     */
    private RelativeLayout downloadPathLayout;
    private TextView downloadPathText;
    /**
     * Receives the current-path label from updatePathViews. The path itself is written to a
     * different view that is looked up there by id.
     */
    private TextView sdcardUsageText;

    private TextView packageManageText;
    private TextView packageManageDetailText;

    //注、译、赏三个包的控件
    private View zhujiePackageView;
    private TextView zhujieText;
    private TextView zhujieDetailText;
    private TextView zhujieDetailSize;
    private TextView zhujieStatusText;
    /**
     * Visible only in STATE_NOT_DOWNLOADED. Clicking it goes through startDownloadWithPrompt for
     * type 1.
     */
    private ImageView zhujieDownloadButton;
    /**
     * Visible while downloading or unzipping. While downloading, it and the step text are
     * clickable and pause the download.
     */
    private ProgressBar zhujieDownloadProgress;
    /**
     * Shows the row's progress as a percentage, or nothing when the progress field is negative.
     */
    private TextView zhujieDownloadStep;
    private ProgressBar zhujieDeleteProgress;
    /**
     * Visible only in STATE_PAUSED. Clicking it resumes through resumeDownload.
     */
    private ImageView zhujieContinueButton;
    /**
     * Visible only in STATE_UPGRADE. Clicking it goes through startDownload, which uses the
     * upgrade prompt.
     */
    private ImageView zhujieUpgradeButton;
    /**
     * A value of -1 means no known progress, so updateStateViews shows an empty percentage. It is
     * set by setDownloadProgress and setUnzipProgress, and reset to -1 by the clear methods when a
     * download or unzip fails.
     */
    private int zhujieProgress = -1;

    /**
     * The yiwen and shangxi widget groups below mirror the zhujie group and serve types 3 and 4.
     */
    private View yiwenPackageView;
    private TextView yiwenText;
    private TextView yiwenDetailText;
    private TextView yiwenDetailSize;
    private TextView yiwenStatusText;
    private ImageView yiwenDownloadButton;
    private ProgressBar yiwenDownloadProgress;
    private TextView yiwenDownloadStep;
    private ProgressBar yiwenDeleteProgress;
    private ImageView yiwenContinueButton;
    private ImageView yiwenUpgradeButton;
    private int yiwenProgress = -1;

    private View shangxiPackageView;
    private TextView shangxiText;
    private TextView shangxiDetailText;
    private TextView shangxiDetailSize;
    private TextView shangxiStatusText;
    private ImageView shangxiDownloadButton;
    private ProgressBar shangxiDownloadProgress;
    private TextView shangxiDownloadStep;
    private ProgressBar shangxiDeleteProgress;
    private ImageView shangxiContinueButton;
    private ImageView shangxiUpgradeButton;
    private int shangxiProgress = -1;

    /**
     * Obtained lazily in registerDownloadReceiver and reused by MovePackageTask to send the
     * restart broadcast.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept so that onDestroy can unregister this same instance.
     */
    private DownloadStateReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initViews, since every widget is looked up by id inside
        // it.
        setContentView(resIdUtil.getLayoutId("download"));

        // Recreated on every onCreate. The static helpers read this field rather than an instance
        // one.
        stringResources = new ResourceHelper(getResources(), getApplicationContext());

        initViews();

        // Must run before initStates. Attaching a long-click listener makes a view long-clickable,
        // and initStates then switches long-click off for rows that are not downloaded. In the
        // reverse order, every row would stay long-clickable until its first state change.
        initListeners();

        // Registering before the initial states are computed means that any event broadcast from
        // here on still updates the rows.
        registerDownloadReceiver();

        initStates();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Analytics resume and pause calls are paired across onResume and onPause.
        Analytics.onResume(this);
        Analytics.onEvent(this, "download_page_resume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Analytics.onPause(this);
    }

    @Override
    protected void onDestroy() {

        // Unregistering before super.onDestroy keeps broadcasts from reaching this page while it
        // is being torn down.
        unregisterDownloadReceiver();

        super.onDestroy();
    }

    private void initViews() {
        closeButton = (ImageButton) findViewByIdStr("setting_close_button_id");
        titleText = (TextView) findViewByIdStr("text_title");

        autoDownloadToggle = (ToggleButton) findViewByIdStr("toggle_download_auto");
        autoDownloadLabel = (TextView) findViewByIdStr("text_auto_download");
        autoDownloadDetail = (TextView) findViewByIdStr("text_auto_download_detail");

        downloadPathLayout = (RelativeLayout) findViewByIdStr("relative_download_path");
        downloadPathText = (TextView) findViewByIdStr("text_download_path");
        sdcardUsageText = (TextView) findViewByIdStr("text_sdcard_usage");

        packageManageText = (TextView) findViewByIdStr("text_package_manage");
        packageManageDetailText = (TextView) findViewByIdStr("text_package_manage_detail");

        zhujiePackageView = findViewByIdStr("package_zhujie");
        zhujieText = (TextView) findViewByIdStr("text_zhujie");
        zhujieDetailText = (TextView) findViewByIdStr("text_zhujie_detail");
        zhujieDetailSize = (TextView) findViewByIdStr("text_zhujie_detail_size");
        zhujieStatusText = (TextView) findViewByIdStr("text_download_status_zhujie");
        zhujieDownloadButton = (ImageView) findViewByIdStr("image_download_zhujie");
        zhujieDownloadProgress = (ProgressBar) findViewByIdStr("progress_download_zhujie");
        zhujieDownloadStep = (TextView) findViewByIdStr("text_download_step_zhujie");
        zhujieDeleteProgress = (ProgressBar) findViewByIdStr("progress_delete_zhujie");
        zhujieContinueButton = (ImageView) findViewByIdStr("image_continue_zhujie");
        zhujieUpgradeButton = (ImageView) findViewByIdStr("image_upgrade_zhujie");

        yiwenPackageView = findViewByIdStr("package_yiwen");
        yiwenText = (TextView) findViewByIdStr("text_yiwen");
        yiwenDetailText = (TextView) findViewByIdStr("text_yiwen_detail");
        yiwenDetailSize = (TextView) findViewByIdStr("text_yiwen_detail_size");
        yiwenStatusText = (TextView) findViewByIdStr("text_download_status_yiwen");
        yiwenDownloadButton = (ImageView) findViewByIdStr("image_download_yiwen");
        yiwenDownloadProgress = (ProgressBar) findViewByIdStr("progress_download_yiwen");
        yiwenDownloadStep = (TextView) findViewByIdStr("text_download_step_yiwen");
        yiwenDeleteProgress = (ProgressBar) findViewByIdStr("progress_delete_yiwen");
        yiwenContinueButton = (ImageView) findViewByIdStr("image_continue_yiwen");
        yiwenUpgradeButton = (ImageView) findViewByIdStr("image_upgrade_yiwen");


        shangxiPackageView = findViewByIdStr("package_shangxi");
        shangxiText = (TextView) findViewByIdStr("text_shangxi");
        shangxiDetailText = (TextView) findViewByIdStr("text_shangxi_detail");
        shangxiDetailSize = (TextView) findViewByIdStr("text_shangxi_detail_size");
        shangxiStatusText = (TextView) findViewByIdStr("text_download_status_shangxi");
        shangxiDownloadButton = (ImageView) findViewByIdStr("image_download_shangxi");
        shangxiDownloadProgress = (ProgressBar) findViewByIdStr("progress_download_shangxi");
        shangxiDownloadStep = (TextView) findViewByIdStr("text_download_step_shangxi");
        shangxiDeleteProgress = (ProgressBar) findViewByIdStr("progress_delete_shangxi");
        shangxiContinueButton = (ImageView) findViewByIdStr("image_continue_shangxi");
        shangxiUpgradeButton = (ImageView) findViewByIdStr("image_upgrade_shangxi");


        // Applies TextStyler to all text views of the page in one call. A new text view must be
        // added to this list to receive the same styling.
        TextStyler.apply(this,
                titleText,
                autoDownloadLabel,
                autoDownloadDetail,
                downloadPathText,
                sdcardUsageText,
                packageManageText,
                packageManageDetailText,
                zhujieText,
                zhujieDetailText,
                zhujieDetailSize,
                zhujieStatusText,
                zhujieDownloadStep,
                yiwenText,
                yiwenDetailText,
                yiwenDetailSize,
                yiwenStatusText,
                yiwenDownloadStep,
                shangxiText,
                shangxiDetailText,
                shangxiStatusText,
                shangxiDetailSize,
                shangxiDownloadStep
        );
    }

    private void initListeners() {
        // The close button, the path row and each row's buttons share this activity as their click
        // listener and are told apart in onClick.
        closeButton.setOnClickListener(this);
        autoDownloadToggle.setOnCheckedChangeListener(this);
        downloadPathLayout.setOnClickListener(this);
        // Each row gets its own DeleteLongClickListener instance, which works out the type from
        // the view it receives.
        zhujiePackageView.setOnLongClickListener(new DeleteLongClickListener());

        zhujieDownloadButton.setOnClickListener(this);
        zhujieContinueButton.setOnClickListener(this);
        zhujieUpgradeButton.setOnClickListener(this);
        // Both the progress bar and its percentage text pause the download, but only while
        // updateStateViews leaves them clickable, which is in STATE_DOWNLOADING.
        zhujieDownloadProgress.setOnClickListener(this);
        zhujieDownloadStep.setOnClickListener(this);

        yiwenPackageView.setOnLongClickListener(new DeleteLongClickListener());
        yiwenDownloadButton.setOnClickListener(this);
        yiwenContinueButton.setOnClickListener(this);
        yiwenUpgradeButton.setOnClickListener(this);
        yiwenDownloadProgress.setOnClickListener(this);
        yiwenDownloadStep.setOnClickListener(this);


        shangxiPackageView.setOnLongClickListener(new DeleteLongClickListener());
        shangxiDownloadButton.setOnClickListener(this);
        shangxiContinueButton.setOnClickListener(this);
        shangxiUpgradeButton.setOnClickListener(this);
        shangxiDownloadProgress.setOnClickListener(this);
        shangxiDownloadStep.setOnClickListener(this);
    }

    private void registerDownloadReceiver() {
        // The manager is fetched only once, so a later call reuses it.
        if (broadcastManager == null) {
            broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        }
        // Lists the nine actions DownloadStateReceiver handles. An action added to the receiver
        // must also be added here, or it is never delivered.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.kk.poem.djhjcpx.action.broadcast_download_start");
        intentFilter.addAction("com.kk.poem.djhjcpx.action.broadcast_download_step");
        intentFilter.addAction("com.kk.poem.djhjcpx.action.broadcast_download_finished");
        intentFilter.addAction("com.kk.poem.djhjcpx.action.broadcast_unzip_start");
        intentFilter.addAction("com.kk.poem.djhjcpx.action.broadcast_unzip_step");
        intentFilter.addAction("com.kk.poem.djhjcpx.action.broadcast_unzip_finished");
        intentFilter.addAction("com.kk.poem.djhjcpx.action.broadcast_delete_start");
        intentFilter.addAction("com.kk.poem.djhjcpx.action.broadcast_delete_finished");
        intentFilter.addAction("com.kk.poem.djhjcpx.action.broadcast_download_pause");
        receiver = new DownloadStateReceiver();
        broadcastManager.registerReceiver(receiver, intentFilter);
    }

    private void unregisterDownloadReceiver() {
        // Guards against onDestroy running without a completed registration.
        if (broadcastManager != null && receiver != null) {
            broadcastManager.unregisterReceiver(receiver);
        }
    }

    private void initStates() {
        // Restores the toggle from the stored preference. Because the listener is already
        // attached, a change here fires onCheckedChanged, which writes the same value back and
        // logs the analytics event.
        autoDownloadToggle.setChecked(PreferenceStore.isAutoDownload(this));
        updatePathViews();

        // Types 1, 3 and 4 feed the three rows. Each row's state is derived fresh from
        // DownloadManager at creation. Progress is still -1 at this point, so no percentage shows
        // yet.
        applyZhujieState(computeState(1));

        applyYiwenState(computeState(3));

        applyShangxiState(computeState(4));
    }

    @Override
    public void onClick(View view) {
        // Compares the clicked view with each stored widget in turn. The first match wins, and an
        // unmatched view does nothing.
        if (view.equals(closeButton)) {
            finish();
        } else if (view.equals(downloadPathLayout)) {
            // Below Ice Cream Sandwich the storage picker is not offered.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                showToastShortMsgByIdStr("sdcard_system_too_old");
            } else {
                List<SdcardList.Item> sdcardList = SdcardList.getSdcardList(this);
                // The picker is shown only when more than one storage volume is listed. With zero
                // or one, the user gets a toast instead.
                if (sdcardList.size() <= 1) {
                    showToastShortMsgByIdStr("sdcard_only_one_prompt");
                } else {
                    SdcardPickerDialog pickerDialog = new SdcardPickerDialog(this, sdcardList);
                    pickerDialog.setListener(this);
                    pickerDialog.show();
                }
            }
        } else if (view.equals(zhujieDownloadButton)) {
            // Download buttons use the static prompt helper, continue buttons use resumeDownload
            // and upgrade buttons use startDownload. All three end in DownloadManager.download
            // when no mobile-data prompt is needed.
            startDownloadWithPrompt(1, this);
        } else if (view.equals(yiwenDownloadButton)) {
            startDownloadWithPrompt(3, this);
        } else if (view.equals(shangxiDownloadButton)) {
            startDownloadWithPrompt(4, this);
        } else if (view.equals(zhujieContinueButton)) {
            resumeDownload(1);
        } else if (view.equals(yiwenContinueButton)) {
            resumeDownload(3);
        } else if (view.equals(shangxiContinueButton)) {
            resumeDownload(4);
        } else if (view.equals(zhujieDownloadProgress) || view.equals(zhujieDownloadStep)) {
            // Pausing is delegated to DownloadManager. The row changes only when the pause
            // broadcast comes back.
            DownloadManager.pauseDownload(this, 1);
        } else if (view.equals(yiwenDownloadProgress) || view.equals(yiwenDownloadStep)) {
            DownloadManager.pauseDownload(this, 3);
        } else if (view.equals(shangxiDownloadProgress) || view.equals(shangxiDownloadStep)) {
            DownloadManager.pauseDownload(this, 4);
        } else if (view.equals(zhujieUpgradeButton)) {
            startDownload(1);
        } else if (view.equals(yiwenUpgradeButton)) {
            startDownload(3);
        } else if (view.equals(shangxiUpgradeButton)) {
            startDownload(4);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // The preference is written only for the auto-download toggle, but the analytics event
        // below is logged for any checked change delivered here.
        if (compoundButton.equals(autoDownloadToggle)) {
            autoDownloadToggle.setChecked(checked);
            PreferenceStore.setAutoDownload(this, checked);
        }
        Analytics.onEvent(this, "download_page_wifi_auto");
    }

    @Override
    public void onPathSelected(String oldPath, String newPath) {
        // Picking the same path does nothing. Otherwise the move is offered only while no download
        // or delete is running for any type.
        if (!oldPath.equals(newPath)) {
            if (!isAnyDownloadRunning() && !isAnyDeleteRunning()) {
                AlertDialogView alert = new AlertDialogView(this);
                alert.setTitleRes(resIdUtil.getStringId("move_package_prompt"));
                alert.setCancelTextRes(resIdUtil.getStringId("no"));
                alert.setConfirmTextRes(resIdUtil.getStringId("yes"));
                alert.setCancelListener(new DownloadDismissClickListener(this, alert));
                // Both the old and new paths are handed to the OK listener, while cancel only gets
                // the dialog.
                alert.setOkListener(new DownloadAllClickListener(this, alert, oldPath, newPath));
                alert.show();
            } else {
                showToastShortMsgByIdStr("move_in_downloading_deleting_prompt");
            }
        }
    }

    /**
     * Checks types 1 through 7, not only the three shown on this page. Returns true at the first
     * type DownloadManager reports as downloading, and false when none is.
     */
    public boolean isAnyDownloadRunning() {
        boolean running = false;
        int[] allTypes = new int[]{1, 2, 3, 4, 5, 6, 7};
        for (int t : allTypes) {
            if (DownloadManager.isDownloading(t)) {
                running = true;
                break;
            }
        }
        return running;
    }

    /**
     * Same scan as isAnyDownloadRunning, but asks DownloadManager.isDeleting for each of the types
     * 1 through 7.
     */
    public boolean isAnyDeleteRunning() {
        boolean running = false;
        int[] allTypes = new int[]{1, 2, 3, 4, 5, 6, 7};
        for (int t : allTypes) {
            if (DownloadManager.isDeleting(t)) {
                running = true;
                break;
            }
        }
        return running;
    }

    /**
     * Moves the package folder from one storage root to another off the main thread. onPreExecute
     * shows a loading dialog, doInBackground checks space, copies and deletes, and onPostExecute
     * closes the dialog and reports one of three result codes. As an inner class, it uses the
     * activity's resIdUtil, toasts and broadcastManager.
     */
    class MovePackageTask extends AsyncTask {
        /**
         * These codes only travel from doInBackground to onPostExecute, boxed as an Integer inside
         * the raw Object result.
         */
        private static final int RESULT_NO_SPACE = 1;
        private static final int RESULT_FAILED = 2;
        private static final int RESULT_SUCCESS = 3;

        /**
         * Used for the loading dialog and for storing the new path in PreferenceStore.
         */
        private Context context;
        private String sourcePath;
        private String targetPath;
        /**
         * Created in onPreExecute and dismissed in onPostExecute, both of which run on the main
         * thread.
         */
        private LoadingDialogView progressDialog;

        public MovePackageTask(Context context, String oldPath, String newPath) {
            this.context = context;
            this.sourcePath = oldPath;
            this.targetPath = newPath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new LoadingDialogView(context);
            progressDialog.setMessageRes(resIdUtil.getStringId("package_move_prompt"));
            progressDialog.setLoadingTextRes(resIdUtil.getStringId("package_moving"));
            // Not cancelable, so the user cannot dismiss the dialog while files are being copied.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            int result;
            // Both roots get AppConfig.packageDir appended. The size is measured on the source
            // package folder.
            String sourceApp = sourcePath + AppConfig.packageDir;
            long packageSize = FileUtil.getFileSize(new File(sourceApp));
            // keep 64 MB free on the target besides the package itself
            if (FileUtil.getAvailableSize(targetPath) <= packageSize + 67108864L) {
                result = RESULT_NO_SPACE;
            } else {
                String targetApp = targetPath + AppConfig.packageDir;
                // Any package folder already at the target is deleted before the copy, so old
                // files there are not mixed with the copied ones.
                FileUtil.deleteFile(new File(targetApp));
                // The source is deleted only after copyFile reports success. On failure, the
                // source folder is left in place.
                if (FileUtil.copyFile(sourceApp, targetApp)) {
                    FileUtil.deleteFile(new File(sourceApp));
                    result = RESULT_SUCCESS;
                } else {
                    result = RESULT_FAILED;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            progressDialog.dismiss();
            // Unboxes the result. Any value other than the three codes is reported through
            // DebugUtils.
            switch ((Integer) o) {
                case RESULT_NO_SPACE:
                    showToastShortMsgByIdStr("move_target_storage_not_enough");
                    break;
                case RESULT_FAILED:
                    showToastShortMsgByIdStr("move_package_failed");
                    break;
                case RESULT_SUCCESS:
                    showToastShortMsgByIdStr("move_package_successful");
                    // Only a successful move stores the new path, sets StoragePath's paths and
                    // broadcasts a restart request. When there is no space or the copy fails, the
                    // old path stays in force.
                    PreferenceStore.setStoragePath(context, targetPath);
                    StoragePath.currentPath = targetPath;
                    // rootDir becomes the package folder under the new root, matching what
                    // updatePathViews now shows.
                    StoragePath.rootDir = targetPath + AppConfig.packageDir;
                    updatePathViews();
                    // Sent through the same local broadcast manager, but this action is not one of
                    // those this page's receiver listens for.
                    Intent intent = new Intent("com.kk.poem.djhjcpx.action.broadcast_self_restart");
                    broadcastManager.sendBroadcast(intent);
                    break;
                default:
                    DebugUtils.reportUnexpected();
                    break;
            }
        }
    }

    /**
     * Reads the stored root from PreferenceStore, so after a move it shows the value just saved.
     * The path view is looked up by id on every call, unlike the widgets cached in initViews.
     */
    private void updatePathViews() {
        String path = PreferenceStore.getStoragePath(this);
        String currentPathLabel = getResources().getString(resIdUtil.getStringId("sdcard_current_path"));
        ((TextView) findViewById(resIdUtil.getViewId("text_sdcard_usage_path"))).setText(path + AppConfig.packageDir);
        sdcardUsageText.setText(currentPathLabel);
    }

    /**
     * A long press asks to delete that row's package. It is delivered only while updateStateViews
     * keeps the row long-clickable, which is in the downloaded or upgrade state.
     */
    private class DeleteLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View view) {
            if (view.equals(zhujiePackageView)) {
                confirmDelete(resIdUtil.getStringId("delete_zhujie_prompt"), 1);
            } else if (view.equals(yiwenPackageView)) {
                confirmDelete(resIdUtil.getStringId("delete_yiwen_prompt"), 3);
            } else if (view.equals(shangxiPackageView)) {
                confirmDelete(resIdUtil.getStringId("delete_shangxi_prompt"), 4);
            }
            // Returning true consumes the long press even for an unmatched view, so no click
            // follows it.
            return true;
        }
    }

    /**
     * Being static, it can be called with any Activity. It reads stringResources, which is set
     * only in onCreate.
     */
    public static void startDownloadWithPrompt(int downloadType, Activity activity) {
        // On a mobile connection the user is always asked first, even if this type is already
        // downloading. The OK listener receives the type and the activity.
        if (NetworkUtil.isMobileConnected(activity)) {
            // 任何情况依然提示让用户选择
            AlertDialogView alert = new AlertDialogView(activity);
            alert.setTitleRes(getDownloadPromptId(downloadType));
            alert.setCancelTextRes(stringResources.getStringId("no"));
            alert.setConfirmTextRes(stringResources.getStringId("yes"));
            alert.setCancelListener(new DismissClickListener(alert));
            alert.setOkListener(new FavoriteToggleClickListener(downloadType, activity, alert));
            alert.show();
        } else if (NetworkUtil.isNetworkAvailable(activity)) {
            // On a non-mobile connection, a download already running for this type is left alone.
            // Storage must also pass FileUtil.checkStorage before the download is requested.
            if (!DownloadManager.isDownloading(downloadType)) {
                if (FileUtil.checkStorage(activity, downloadType)) {
                    DownloadManager.download(activity, downloadType, false);
                }
            }
        } else {
            // Toast.makeText accepts the string resource id directly.
            Toast.makeText(activity, stringResources.getStringId("without_network_to_download"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Follows the same flow as startDownloadWithPrompt but uses the upgrade prompt and instance
     * resources. Unlike resumeDownload, it leaves the row unchanged until DownloadManager
     * broadcasts the start of the download.
     */
    public void startDownload(int downloadType) {
        if (NetworkUtil.isMobileConnected(this)) {
            // 任何情况依然提示让用户选择
            AlertDialogView alert = new AlertDialogView(this);
            alert.setTitleRes(getUpgradePromptId(downloadType));
            alert.setCancelTextRes(resIdUtil.getStringId("no"));
            alert.setConfirmTextRes(resIdUtil.getStringId("yes"));
            alert.setCancelListener(new CloseClickListener(this, alert));
            alert.setOkListener(new DownloadToggleClickListener(this, downloadType, alert));
            alert.show();
        } else if (NetworkUtil.isNetworkAvailable(this)) {
            if (!DownloadManager.isDownloading(downloadType)) {
                if (FileUtil.checkStorage(this, downloadType)) {
                    DownloadManager.download(this, downloadType, false);
                }
            }
        } else {
            showToastShortMsgByIdStr("without_network_to_download");
        }
    }

    /**
     * Used by the continue buttons. On a non-mobile connection it switches the row to
     * STATE_DOWNLOADING right after requesting the download, without waiting for the start
     * broadcast. The row then shows whatever percentage the progress field still holds, or none if
     * it is -1.
     */
    public void resumeDownload(int downloadType) {
        if (NetworkUtil.isMobileConnected(this)) {
            // 任何情况依然提示让用户选择
            AlertDialogView alert = new AlertDialogView(this);
            alert.setTitleRes(getContinuePromptId(downloadType));
            alert.setCancelTextRes(resIdUtil.getStringId("no"));
            alert.setConfirmTextRes(resIdUtil.getStringId("yes"));
            alert.setCancelListener(new CloseClickListener(this, alert));
            alert.setOkListener(new ReadToggleClickListener(this, downloadType, alert));
            alert.show();
        } else if (NetworkUtil.isNetworkAvailable(this)) {
            if (!DownloadManager.isDownloading(downloadType)) {
                if (FileUtil.checkStorage(this, downloadType)) {
                    DownloadManager.download(this, downloadType, false);
                    applyState(downloadType, STATE_DOWNLOADING);
                }
            }
        } else {
            showToastShortMsgByIdStr("without_network_to_download");
        }
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so views are updated directly here. Types
     * are read with a default of 0, which matches no row, so a missing extra ends in
     * DebugUtils.logUnknownType inside applyState. Download, unzip and delete events each carry
     * the type under their own extra key.
     */
    private class DownloadStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.kk.poem.djhjcpx.action.broadcast_download_start")) {
                int downloadType = intent.getIntExtra("param_download_type", 0);
                // Progress is set before applyState because the row helpers pass the progress
                // field's current value.
                setDownloadProgress(downloadType, 0);
                applyState(downloadType, STATE_DOWNLOADING);
            } else if (action.equals("com.kk.poem.djhjcpx.action.broadcast_download_step")) {
                int downloadType = intent.getIntExtra("param_download_type", 0);
                // Each step recomputes the row's progress through FileUtil.getDownloadProgress,
                // from the type and the step extra.
                setDownloadProgress(downloadType, intent.getIntExtra("param_download_step", 0));
                applyState(downloadType, STATE_DOWNLOADING);
            } else if (action.equals("com.kk.poem.djhjcpx.action.broadcast_download_finished")) {
                int downloadType = intent.getIntExtra("param_download_type", 0);
                boolean result = intent.getBooleanExtra("param_download_result", false);
                // A successful download keeps the row in STATE_DOWNLOADING, with progress computed
                // from step 100, until unzip broadcasts move it on. A failed one clears progress
                // to -1 and shows STATE_PAUSED, so the continue button appears.
                int state = STATE_PAUSED;
                if (result) {
                    setDownloadProgress(downloadType, 100);
                    state = STATE_DOWNLOADING;
                } else {
                    clearDownloadProgress(downloadType);
                }
                applyState(downloadType, state);
            } else if (action.equals("com.kk.poem.djhjcpx.action.broadcast_unzip_start")) {
                int downloadType = intent.getIntExtra("param_unzip_type", 0);
                // Unzip progress reuses the same per-row field, now computed by
                // FileUtil.getUnzipProgress.
                setUnzipProgress(downloadType, 0);
                applyState(downloadType, STATE_UNZIPPING);
            } else if (action.equals("com.kk.poem.djhjcpx.action.broadcast_unzip_step")) {
                int downloadType = intent.getIntExtra("param_unzip_type", 0);
                setUnzipProgress(downloadType, intent.getIntExtra("param_unzip_step", 0));
                applyState(downloadType, STATE_UNZIPPING);
            } else if (action.equals("com.kk.poem.djhjcpx.action.broadcast_unzip_finished")) {
                int downloadType = intent.getIntExtra("param_unzip_type", 0);
                boolean result = intent.getBooleanExtra("param_unzip_result", false);
                int state;
                // Only a successful unzip reaches STATE_DOWNLOADED. A failed one clears progress
                // and falls back to STATE_PAUSED.
                if (result) {
                    setUnzipProgress(downloadType, 100);
                    state = STATE_DOWNLOADED;
                } else {
                    clearUnzipProgress(downloadType);
                    state = STATE_PAUSED;
                }
                applyState(downloadType, state);
            } else if (action.equals("com.kk.poem.djhjcpx.action.broadcast_delete_start")) {
                int downloadType = intent.getIntExtra("param_delete_type", 0);
                applyState(downloadType, STATE_DELETING);
            } else if (action.equals("com.kk.poem.djhjcpx.action.broadcast_delete_finished")) {
                int downloadType = intent.getIntExtra("param_delete_type", 0);
                boolean result = intent.getBooleanExtra("param_delete_result", false);
                // A failed delete recomputes the state from DownloadManager rather than assuming
                // one, so the row shows whatever DownloadManager now reports.
                if (result) {
                    applyState(downloadType, STATE_NOT_DOWNLOADED);
                } else {
                    applyState(downloadType, computeState(downloadType));
                }
            } else if (action.equals("com.kk.poem.djhjcpx.action.broadcast_download_pause")) {
                int downloadType = intent.getIntExtra("param_download_type", 0);
                // Progress is not cleared on pause, so a later resume shows the last percentage
                // again.
                applyState(downloadType, STATE_PAUSED);
            }
        }
    }

    /**
     * Maps a row type to its mobile-data download prompt. Any other type is logged, and 0 is
     * returned.
     */
    public static int getDownloadPromptId(int type) {
        int res = 0;
        switch (type) {
            case 1:
                res = stringResources.getStringId("mobiledata_download_zhujie_package");
                break;
            case 4:
                res = stringResources.getStringId("mobiledata_download_shangxi_package");
                break;
            case 3:
                res = stringResources.getStringId("mobiledata_download_yiwen_package");
                break;
            default:
                DebugUtils.logUnknownType(type);
                break;
        }
        return res;
    }

    /**
     * Same mapping as getDownloadPromptId, but to the upgrade prompts. An unknown type is logged
     * and yields 0.
     */
    public static int getUpgradePromptId(int type) {
        int res = 0;
        switch (type) {
            case 1:
                res = stringResources.getStringId("mobiledata_upgrade_zhujie_package");
                break;
            case 4:
                res = stringResources.getStringId("mobiledata_upgrade_shangxi_package");
                break;
            case 3:
                res = stringResources.getStringId("mobiledata_upgrade_yiwen_package");
                break;
            default:
                DebugUtils.logUnknownType(type);
                break;
        }
        return res;
    }

    /**
     * Instance counterpart for the resume prompts. An unknown type is logged and yields 0.
     */
    private int getContinuePromptId(int type) {
        int res = 0;
        switch (type) {
            case 1:
                res = resIdUtil.getStringId("mobiledata_download_zhujie_package_continue");
                break;
            case 4:
                res = resIdUtil.getStringId("mobiledata_download_shangxi_package_continue");
                break;
            case 3:
                res = resIdUtil.getStringId("mobiledata_download_yiwen_package_continue");
                break;
            default:
                DebugUtils.logUnknownType(type);
                break;
        }
        return res;
    }

    /**
     * Cases are ordered 1, 4, 3. Each writes only the progress field of its own row.
     */
    private void setDownloadProgress(int type, int step) {
        switch (type) {
            case 1:
                zhujieProgress = FileUtil.getDownloadProgress(type, step);
                break;
            case 4:
                shangxiProgress = FileUtil.getDownloadProgress(type, step);
                break;
            case 3:
                yiwenProgress = FileUtil.getDownloadProgress(type, step);
                break;
            default:
                DebugUtils.logUnknownType(type);
                break;
        }
    }

    /**
     * Routes a type to its row helper, which reads that row's progress field at the moment of the
     * call.
     */
    final void applyState(int type, int state) {
        switch (type) {
            case 1:
                applyZhujieState(state);
                break;
            case 4:
                applyShangxiState(state);
                break;
            case 3:
                applyYiwenState(state);
                break;
            default:
                DebugUtils.logUnknownType(type);
                break;
        }
    }

    /**
     * Resets to -1 so that the next downloading view shows no percentage.
     */
    private void clearDownloadProgress(int type) {
        switch (type) {
            case 1:
                zhujieProgress = -1;
                break;
            case 4:
                shangxiProgress = -1;
                break;
            case 3:
                yiwenProgress = -1;
                break;
            default:
                DebugUtils.logUnknownType(type);
                break;
        }
    }

    /**
     * Same routing as setDownloadProgress, but the value comes from FileUtil.getUnzipProgress.
     */
    private void setUnzipProgress(int type, int step) {
        switch (type) {
            case 1:
                zhujieProgress = FileUtil.getUnzipProgress(type, step);
                break;
            case 4:
                shangxiProgress = FileUtil.getUnzipProgress(type, step);
                break;
            case 3:
                yiwenProgress = FileUtil.getUnzipProgress(type, step);
                break;
            default:
                DebugUtils.logUnknownType(type);
                break;
        }
    }

    /**
     * Resets to -1 so that the next unzipping view shows no percentage.
     */
    private void clearUnzipProgress(int type) {
        switch (type) {
            case 1:
                zhujieProgress = -1;
                break;
            case 4:
                shangxiProgress = -1;
                break;
            case 3:
                yiwenProgress = -1;
                break;
            default:
                DebugUtils.logUnknownType(type);
                break;
        }
    }

    /**
     * Sets every widget of one row for a state. For each state it decides which of the download,
     * continue and upgrade buttons and which progress bar is visible, and whether the progress
     * views and the row accept clicks. Setting clickable to false on the progress views stops them
     * from pausing, even though their click listener stays attached.
     */
    private void updateStateViews(int state, View pkgView, TextView statusText, ImageView downloadBtn,
                                  ImageView upgradeBtn, ImageView continueBtn, ProgressBar downloadProgressbar, ProgressBar deleteProgressbar,
                                  TextView progressText, int progress) {
        switch (state) {
            case STATE_DOWNLOADED:
                pkgView.setLongClickable(true);
                statusText.setText(resIdUtil.getStringId("setting_download_ok_text"));
                downloadBtn.setVisibility(View.GONE);
                continueBtn.setVisibility(View.GONE);
                downloadProgressbar.setVisibility(View.GONE);
                downloadProgressbar.setClickable(false);
                deleteProgressbar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                progressText.setClickable(false);
                progressText.setText("");
                upgradeBtn.setVisibility(View.GONE);
                upgradeBtn.setClickable(false);
                break;
            case STATE_NOT_DOWNLOADED:
                pkgView.setLongClickable(false);
                statusText.setText(resIdUtil.getStringId("setting_download_no_text"));
                downloadBtn.setVisibility(View.VISIBLE);
                continueBtn.setVisibility(View.GONE);
                downloadProgressbar.setVisibility(View.GONE);
                downloadProgressbar.setClickable(false);
                deleteProgressbar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                progressText.setClickable(false);
                progressText.setText("");
                upgradeBtn.setVisibility(View.GONE);
                upgradeBtn.setClickable(false);
                break;
            case STATE_DOWNLOADING:
                pkgView.setLongClickable(false);
                statusText.setText(resIdUtil.getStringId("setting_download_downloading_text"));
                downloadBtn.setVisibility(View.GONE);
                continueBtn.setVisibility(View.GONE);
                downloadProgressbar.setVisibility(View.VISIBLE);
                downloadProgressbar.setClickable(true);
                deleteProgressbar.setVisibility(View.GONE);
                progressText.setVisibility(View.VISIBLE);
                progressText.setClickable(true);
                // Example: with progress 42 the text reads "42%"; with -1 it is empty.
                progressText.setText(progress >= 0 ? (progress + "%") : "");
                upgradeBtn.setVisibility(View.GONE);
                upgradeBtn.setClickable(false);
                break;
            case STATE_UNZIPPING:
                pkgView.setLongClickable(false);
                statusText.setText(resIdUtil.getStringId("setting_download_downloading_text"));
                downloadBtn.setVisibility(View.GONE);
                continueBtn.setVisibility(View.GONE);
                downloadProgressbar.setVisibility(View.VISIBLE);
                // Not clickable while unzipping, so a tap cannot send a pause request at this
                // stage.
                downloadProgressbar.setClickable(false);
                deleteProgressbar.setVisibility(View.GONE);
                progressText.setVisibility(View.VISIBLE);
                progressText.setClickable(false);
                progressText.setText(progress >= 0 ? (progress + "%") : "");
                upgradeBtn.setVisibility(View.GONE);
                upgradeBtn.setClickable(false);
                break;
            case STATE_PAUSED:
                pkgView.setLongClickable(false);
                statusText.setText(resIdUtil.getStringId("setting_download_pause_text"));
                downloadBtn.setVisibility(View.GONE);
                continueBtn.setVisibility(View.VISIBLE);
                downloadProgressbar.setVisibility(View.GONE);
                downloadProgressbar.setClickable(false);
                deleteProgressbar.setVisibility(View.GONE);
                // Paused hides the percentage text but keeps its content, unlike the other states
                // here, which clear it.
                progressText.setVisibility(View.GONE);
                progressText.setClickable(false);
                upgradeBtn.setVisibility(View.GONE);
                upgradeBtn.setClickable(false);
                break;
            // STATE_WAITING changes no view, so the row keeps its current layout.
            case STATE_WAITING:
                break;
            case STATE_DELETING:
                pkgView.setLongClickable(false);
                statusText.setText(resIdUtil.getStringId("setting_download_deleteing_text"));
                downloadBtn.setVisibility(View.GONE);
                continueBtn.setVisibility(View.GONE);
                downloadProgressbar.setVisibility(View.GONE);
                downloadProgressbar.setClickable(false);
                deleteProgressbar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.GONE);
                progressText.setClickable(false);
                progressText.setText("");
                upgradeBtn.setVisibility(View.GONE);
                upgradeBtn.setClickable(false);
                break;
            case STATE_UPGRADE:
                pkgView.setLongClickable(true);
                statusText.setText(resIdUtil.getStringId("setting_download_upgrade_text"));
                downloadBtn.setVisibility(View.GONE);
                continueBtn.setVisibility(View.GONE);
                downloadProgressbar.setVisibility(View.GONE);
                downloadProgressbar.setClickable(false);
                deleteProgressbar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                progressText.setClickable(false);
                progressText.setText("");
                upgradeBtn.setVisibility(View.VISIBLE);
                upgradeBtn.setClickable(true);
                break;
            default:
                // STATE_UNKNOWN also lands here, so it changes no view.
                DebugUtils.logUnknownType(state);
                break;
        }
    }

    /**
     * Each row helper binds its own widget group and progress field to updateStateViews. The
     * progress is passed by value, so it must be set before this call.
     */
    private void applyZhujieState(int state) {
        updateStateViews(state, zhujiePackageView, zhujieStatusText, zhujieDownloadButton, zhujieUpgradeButton,
                zhujieContinueButton, zhujieDownloadProgress, zhujieDeleteProgress, zhujieDownloadStep, zhujieProgress);
    }

    private void applyYiwenState(int state) {
        updateStateViews(state, yiwenPackageView, yiwenStatusText, yiwenDownloadButton, yiwenUpgradeButton,
                yiwenContinueButton, yiwenDownloadProgress, yiwenDeleteProgress, yiwenDownloadStep, yiwenProgress);
    }

    private void applyShangxiState(int state) {
        updateStateViews(state, shangxiPackageView, shangxiStatusText, shangxiDownloadButton, shangxiUpgradeButton, shangxiContinueButton,
                shangxiDownloadProgress, shangxiDeleteProgress, shangxiDownloadStep, shangxiProgress);
    }

    /**
     * Checks in priority order: a running download wins over a running delete, which wins over the
     * downloaded checks. Example: a downloaded package with hasNewVersion true yields
     * STATE_UPGRADE. A package that is not downloaded but has an unfinished download yields
     * STATE_PAUSED, and otherwise STATE_NOT_DOWNLOADED.
     */
    private int computeState(int downloadType) {
        int state;
        if (DownloadManager.isDownloading(downloadType)) {
            state = STATE_DOWNLOADING;
        } else if (DownloadManager.isDeleting(downloadType)) {
            state = STATE_DELETING;
        } else {
            if (DownloadManager.isDownloaded(downloadType)) { //判断下载是否完成
                // Either a new version or needsUpgrade is enough to show the upgrade button.
                if (DownloadManager.hasNewVersion(this, downloadType) || DownloadManager.needsUpgrade(this, downloadType)) {
                    state = STATE_UPGRADE; //版本升级
                } else {
                    state = STATE_DOWNLOADED; //下载完成
                }
            } else {
                if (DownloadManager.hasUnfinishedDownload(this, downloadType)) {
                    state = STATE_PAUSED; //继续下载
                } else {
                    state = STATE_NOT_DOWNLOADED; //立即下载
                }
            }
        }
        return state;
    }

    /**
     * Shows a yes/no dialog for one type, whose OK listener receives the type. The row itself
     * changes only when delete broadcasts arrive.
     */
    private void confirmDelete(int promptId, int type){
        AlertDialogView alert = new AlertDialogView(this);
        alert.setTitleRes(promptId);
        alert.setCancelTextRes(resIdUtil.getStringId("no"));
        alert.setConfirmTextRes(resIdUtil.getStringId("yes"));
        alert.setCancelListener(new CloseClickListener(this, alert));
        alert.setOkListener(new DownloadPoemClickListener(this, type, alert));
        alert.show();
    }
}
