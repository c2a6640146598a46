/*
 * Shows a loading screen and opens MainActivity only after two independent events: the
 * DELAY_MILLIS timer posted at construction and a successful result passed to onUpdateResult. Each
 * event sets its own flag and calls enterMain if the other flag is already set, so either order
 * works. For example, a success at 500 ms waits for the timer at 1800 ms, while a success at 2500
 * ms enters at once. The caller sets the failure texts and the updating row directly through the
 * public setters.
 */
package com.kk.poem.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.poem.activity.MainActivity;
import com.kk.poem.activity.ReadingActivity;
import com.kk.poem.util.DebugUtils;
import com.kk.poem.util.FileUtil;
import com.kk.poem.util.ResourceHelper;

/**
 * @description loading界面
 */
public class SplashView extends LinearLayout {

    private Context context;

    private ResourceHelper resHelper;

    private LinearLayout updatingLayout;
    private TextView updateFailedPrompt;
    private TextView updateFailedReason;
    private ImageView updateBottomSpec;

    private static final int DELAY_MILLIS = 1800;

    private static final int MSG_DELAY_DONE = 1;

    /**
     * Set only by SplashHandler when the delay message arrives.
     */
    private boolean delayFinished;
    /**
     * Set only by a successful onUpdateResult; it stays false after failures.
     */
    private boolean updateDone;

    private SplashHandler delayHandler;
    private Intent readingIntent;

    public SplashView(Context context) {
        super(context);

        this.context = context;
        resHelper = new ResourceHelper(
                context.getResources(), context);
        initViews();
    }

    public SplashView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        resHelper = new ResourceHelper(
                context.getResources(), context);
        initViews();
    }


    /**
     * Takes a string resource id and sets it at once; the views exist from construction, so this
     * can be called any time afterwards.
     */
    public void setFailedPrompt(int prompt) {
        updateFailedPrompt.setText(prompt);
    }

    public void setFailedReason(int reason) {
        updateFailedReason.setText(reason);
    }

    /**
     * INVISIBLE instead of GONE keeps the row's space reserved while it is hidden.
     */
    public void setUpdatingVisible(boolean visible) {
        if (visible) {
            updatingLayout.setVisibility(View.VISIBLE);
        } else {
            updatingLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A failed result sets nothing, so this view never opens MainActivity by itself then. Call
     * this on the thread that built the view, because the flags are checked and set without
     * locking.
     */
    public void onUpdateResult(boolean failed) {
        if (! failed) {
            updateDone = true;
            if (delayFinished) {
                enterMain();
            }
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The splash is gone, so a delay still pending must not open MainActivity later.
        delayHandler.removeMessages(MSG_DELAY_DONE);
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(resHelper.getLayoutId("splash"), this, true);
        updatingLayout = (LinearLayout) findViewById(resHelper.getViewId("linear_updating"));
        updateFailedPrompt = (TextView) findViewById(resHelper.getViewId("text_update_failed_prompt"));
        updateFailedReason = (TextView) findViewById(resHelper.getViewId("text_update_failed_reason"));
        updateBottomSpec = (ImageView) findViewById(resHelper.getViewId("image_update_bottom_spec"));
        applyBottomSpec();
        // The timer starts at construction, not when the view is attached, and the handler runs on
        // the constructing thread's looper.
        delayHandler = new SplashHandler();
        delayHandler.sendEmptyMessageDelayed(MSG_DELAY_DONE, DELAY_MILLIS);
    }


    /**
     * The same channel-to-drawable choice as the guide view, applied to the single footer image;
     * an unmatched channel keeps the layout's image.
     */
    private void applyBottomSpec() {
        String bottomSpec = FileUtil.getChannel(context);
        if (bottomSpec.equals("360SF")) {
            updateBottomSpec.setImageResource(resHelper.getDrawableId("splash_bottom_spec_360_sf"));
        } else if (bottomSpec.equals("360HD")) {
            updateBottomSpec.setImageResource(resHelper.getDrawableId("splash_bottom_spec_360_hd"));
        } else if (bottomSpec.equals("qqSF")) {
            updateBottomSpec.setImageResource(resHelper.getDrawableId("splash_bottom_spec_qq_sf"));
        } else if (bottomSpec.equals("wandoujiaHD")) {
            updateBottomSpec.setImageResource(resHelper.getDrawableId("splash_bottom_spec_wandoujia_hd"));
        } else if (bottomSpec.equals("91SF") || bottomSpec.equals("hiapkSF")) {
            updateBottomSpec.setImageResource(resHelper.getDrawableId("splash_bottom_spec_91_hiapk_sf"));
        } else if (bottomSpec.equals("baiduSF")) {
            updateBottomSpec.setImageResource(resHelper.getDrawableId("splash_bottom_spec_baidu_sf"));
        } else if (bottomSpec.equals("lenovoSF")) {
            updateBottomSpec.setImageResource(resHelper.getDrawableId("splash_bottom_spec_lenovo_sf"));
        } else if (bottomSpec.equals("lenovoHD")) {
            updateBottomSpec.setImageResource(resHelper.getDrawableId("splash_bottom_spec_lenovo_hd"));
        } else if (bottomSpec.equals("nearmeSF")) {
            updateBottomSpec.setImageResource(resHelper.getDrawableId("splash_bottom_spec_nearme_sf"));
        } else if (bottomSpec.equals("meizuSF")) {
            updateBottomSpec.setImageResource(resHelper.getDrawableId("splash_bottom_spec_meizu_sf"));
        } else if (bottomSpec.equals("taobaoHD")) {
            updateBottomSpec.setImageResource(resHelper.getDrawableId("splash_bottom_spec_taobao_hd"));
        }
    }

    private void enterMain() {
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP clears activities above an existing MainActivity; the cast needs an Activity
        // host, which is finished so Back skips the loading screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        ((Activity) context).finish();
    }



    private void openReadingActivity(int id) {
        Intent intent = new Intent(context, ReadingActivity.class);
        intent.putExtra("_id", Integer.valueOf(id));
        context.startActivity(intent);
    }


    private class SplashHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_DELAY_DONE:
                delayFinished = true;
                // updateDone is already true if the result came during the delay; otherwise
                // onUpdateResult calls enterMain when a success arrives.
                if (updateDone) {
                    enterMain();
                }
                break;
            default:
                DebugUtils.logUnknownType(msg.what);
            }
        }
    }

}
