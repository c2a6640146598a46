/*
 * Builds the share content for the app itself from a SettingActivity and hands it to the
 * activity's resultHandler. Each supported platform gets its own mix of title string, body string,
 * image resource and target URL. Any platform not tested here shares nothing.
 */
package com.kk.poem.activity;

import com.kk.poem.view.ShareDialogView;
import com.umeng.socialize.bean.SHARE_MEDIA;

class SettingShareListener implements ShareDialogView.ShareListener {

    final SettingActivity activity;

    SettingShareListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onShare(SHARE_MEDIA platform) {
        String defaultContent = "";
        int resId ;
        String targetUrl;
        // WEIXIN_CIRCLE uses the dedicated share_weixin_circle_title as its title, with the
        // share_content_other text and the fixed target URL.
        if (platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
            defaultContent = activity.getString(activity.resIdUtil.getStringId("share_weixin_circle_title"));
            String shareText = activity.getString(activity.resIdUtil.getStringId("share_content_other"));
            resId = activity.resIdUtil.getDrawableId("share_image");
            targetUrl = "http://app.example/client/autodownload";
            activity.resultHandler.share(platform, defaultContent, shareText, resId, targetUrl);
        } else if (platform == SHARE_MEDIA.WEIXIN) {
            defaultContent = activity.getString(activity.resIdUtil.getStringId("app_name"));
            String shareText = activity.getString(activity.resIdUtil.getStringId("share_content_friends"));
            resId = activity.resIdUtil.getDrawableId("share_image");
            targetUrl = "http://app.example/client/autodownload";
            activity.resultHandler.share(platform, defaultContent, shareText, resId, targetUrl);
        } else if (platform == SHARE_MEDIA.SINA || platform == SHARE_MEDIA.TENCENT) {
            defaultContent = activity.getString(activity.resIdUtil.getStringId("share_content_other")) + "http://app.example/client/autodownload";
            resId = activity.resIdUtil.getDrawableId("share_image");
            targetUrl = "";
            activity.resultHandler.share(platform, "", defaultContent, resId, targetUrl);
        } else if (platform == SHARE_MEDIA.QZONE) {
            defaultContent = activity.getString(activity.resIdUtil.getStringId("app_name"));
            String shareText = activity.getString(activity.resIdUtil.getStringId("share_content_other"));
            resId = activity.resIdUtil.getDrawableId("share_image");
            targetUrl = "http://app.example/client/autodownload";
            activity.resultHandler.share(platform, defaultContent, shareText, resId, targetUrl);
        }else if (platform == SHARE_MEDIA.QQ) {
            defaultContent = activity.getString(activity.resIdUtil.getStringId("app_name"));
            String shareText = activity.getString(activity.resIdUtil.getStringId("share_content_friends"));
            resId = activity.resIdUtil.getDrawableId("share_image_qq");
            targetUrl = "http://app.example/client/autodownload";
            activity.resultHandler.share(platform, defaultContent, shareText, resId, targetUrl);
        }
    }

}
