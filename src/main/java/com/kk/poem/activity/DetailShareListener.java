/*
 * Shares the poem shown in a DetailActivity to the platform chosen in the share dialog. The title
 * is the poem's title when poemInfo is set, otherwise the share_title string. The image is a
 * screenshot of the activity, or the launcher icon when no screenshot is produced. Everything is
 * passed to the activity's shareHandler together with its downloadUrl.
 */
package com.kk.poem.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.kk.poem.analytics.Analytics;
import com.kk.poem.util.ScreenshotUtil;
import com.kk.poem.view.ShareDialogView;
import com.umeng.socialize.bean.SHARE_MEDIA;

class DetailShareListener implements  ShareDialogView.ShareListener {

    final DetailActivity activity;

    DetailShareListener(DetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onShare(SHARE_MEDIA platform) {

        String sharedTitle = activity.getString(activity.resIdUtil.getStringId("share_title"));
        if (activity.poemInfo != null) {
            sharedTitle = activity.poemInfo.title;
        }

        String sharedContent = activity.getString(activity.resIdUtil.getStringId("share_content"));
        Bitmap bitmap = null;
        try {
            bitmap = ScreenshotUtil.takeScreenshot(activity);
        } catch (NullPointerException ex) {
            // A NullPointerException from the screenshot is reported as file:line of this frame
            // and leaves bitmap null, which the fallback below covers.
            StackTraceElement trace = new Throwable().getStackTrace()[0];
            Analytics.reportError(trace.getFileName() + ":" + trace.getLineNumber(), ex.toString());
        }
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(activity.getResources(), activity.resIdUtil.getDrawableId("ic_launcher"));
        }

        activity.shareHandler.share(platform, sharedTitle, sharedContent, bitmap, activity.downloadUrl);
    }

}
