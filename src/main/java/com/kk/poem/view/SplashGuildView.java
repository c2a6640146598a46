/*
 * Runs the first-launch splash as a message-driven sequence of screens: a delay screen, a
 * four-page guide pager, then either an updating screen or an enter screen, and finally
 * MainActivity. GuideHandler is the only code that switches which container is visible and writes
 * state. The constructor posts the first message, and handling it schedules the guide 1800 ms
 * later. The update check result arrives separately through onUpdateCheckDone and is kept in
 * updateFailed and pendingEnter. onClick, the touch listener and finishGuideWithTransition read
 * those flags to choose the next step when the user leaves the guide. The hosting context must be
 * an Activity.
 */
package com.kk.poem.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.poem.activity.MainActivity;
import com.kk.poem.bean.Linklist;
import com.kk.poem.util.DebugUtils;
import com.kk.poem.util.FileUtil;
import com.kk.poem.util.ResourceHelper;
import com.kk.poem.util.TextStyler;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 初次启动的“很多新版本向导和提示”的View
 */
public class SplashGuildView extends LinearLayout implements View.OnClickListener {
    private Context context;
    private ResourceHelper resHelper;

    private LinearLayout delayContainer;
    private ImageView delayBottomSpec;

    private ViewPager guideViewPager;
    /**
     * The four page layouts, built once in initGuidePages and reused by GuidePagerAdapter; null
     * until the guide screen is first shown.
     */
    List<View> pageViews;
    private GuidePagerAdapter pagerAdapter;
    /**
     * Minimum horizontal travel in pixels: the display density times SWIPE_DP_FACTOR, so 6 dp; at
     * density 2.0 it is 12 px.
     */
    private float swipeThreshold;
    private static final int SWIPE_DP_FACTOR = 6;
    private LinearLayout updateContainer, updatingLayout;

    private TextView updateFailedPrompt, updateFailedReason;
    private ImageView updateBottomSpec;

    private Button enterButton;

    private static final int DELAY_MILLIS = 1800;

    private static final int STATE_DELAY = 1;
    private static final int STATE_GUIDE = 2;
    private static final int STATE_UPDATE = 3;
    private static final int STATE_ENTER = 4;

    private static final int MSG_SHOW_DELAY = 1;
    private static final int MSG_SHOW_GUIDE = 2;
    private static final int MSG_SHOW_UPDATE = 3;
    private static final int MSG_SHOW_ENTER = 4;

    /**
     * String resource ids for the enter screen's texts; the default 0 leaves the layout's own
     * text, and they are read only when MSG_SHOW_ENTER is handled.
     */
    private int failedPromptRes;
    private int failedReasonRes;

    /**
     * One of the STATE_ constants, written only by GuideHandler; onUpdateCheckDone compares it
     * with STATE_UPDATE to decide whether to act now or only record the result.
     */
    private int state;
    /**
     * updateFailed means the check failed. pendingEnter means it succeeded before the update
     * screen appeared.
     */
    private boolean updateFailed;
    private boolean pendingEnter;

    private GuideHandler guideHandler;

    public SplashGuildView(Context context) {
        super(context);
        this.context = context;
        resHelper = new ResourceHelper(context.getResources(), context);
        initViews();
    }

    public SplashGuildView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        resHelper = new ResourceHelper(context.getResources(), context);
        initViews();
    }



    @Override
    public void onClick(View view) {
        // enterButton exists only after the guide is built and sits only on the last page; the
        // branches match finishGuideWithTransition but without its slide animation.
        if (view.equals(enterButton)) {
            if (pendingEnter) {
                enterMain();
            } else {
                if (updateFailed) {
                    guideHandler.sendEmptyMessage(MSG_SHOW_ENTER);
                } else {
                    guideHandler.sendEmptyMessage(MSG_SHOW_UPDATE);
                }
            }
        }
    }

    /**
     * Only stores the id; it has an effect only if set before MSG_SHOW_ENTER is handled.
     */
    public void setFailedPromptRes(int promptRes) {
        failedPromptRes = promptRes;
    }

    public void setFailedReasonRes(int reasonRes) {
        failedReasonRes = reasonRes;
    }

    /**
     * Takes the update check result. Success while the update screen is shown opens MainActivity
     * at once. Success earlier only sets pendingEnter, so leaving the guide goes straight to main.
     * Failure while the update screen is shown shows the enter screen with the failure texts at
     * once. Failure earlier only sets updateFailed, so leaving the guide shows that screen.
     */
    public void onUpdateCheckDone(boolean failed) {
        if (failed) {
            updateFailed = true;
            if (state == STATE_UPDATE) {
                guideHandler.sendEmptyMessage(MSG_SHOW_ENTER);
            }
        } else {
            // Any state other than STATE_UPDATE only records success, so the delay and guide
            // screens are not cut short.
            if (state != STATE_UPDATE) {
                pendingEnter = true;
            } else {
                enterMain();
            }
        }
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot true, so the layout's views become children of this view and
        // the findViewById calls below can find them.
        inflater.inflate(resHelper.getLayoutId("splash_first"), this, true);
        delayContainer = (LinearLayout) findViewById(resHelper.getViewId("linear_delay_container"));
        delayBottomSpec = (ImageView) findViewById(resHelper.getViewId("image_delay_bottom_spec"));
        guideViewPager = (ViewPager) findViewById(resHelper.getViewId("splash_viewpager_id"));
        updateContainer = (LinearLayout) findViewById(resHelper.getViewId("linear_update_container"));
        updatingLayout = (LinearLayout) findViewById(resHelper.getViewId("linear_updating"));
        updateFailedPrompt = (TextView) findViewById(resHelper.getViewId("text_update_failed_prompt"));
        updateFailedReason = (TextView) findViewById(resHelper.getViewId("text_update_failed_reason"));
        updateBottomSpec = (ImageView) findViewById(resHelper.getViewId("image_update_bottom_spec"));
        applyBottomSpec();
        // The handler is created on the thread running the constructor and the first message is
        // posted at once, so the delay screen is set up by the message loop, not inline.
        guideHandler = new GuideHandler();
        guideHandler.sendEmptyMessage(MSG_SHOW_DELAY);
        // The cast requires an Activity context; enterMain and finishGuideWithTransition cast it
        // the same way.
        swipeThreshold = FileUtil.getDensity((Activity) context) * SWIPE_DP_FACTOR;
    }

    /**
     * Picks one footer drawable from the channel string returned by FileUtil.getChannel and sets
     * it on both the delay and the update footer; a channel matching no branch keeps whatever
     * image the layout sets.
     */
    private void applyBottomSpec() {
        String spec = FileUtil.getChannel(context);
        if (spec.equals("360SF")) {
            delayBottomSpec.setImageResource(resHelper.getDrawableId("splash_bottom_spec_360_sf"));
            updateBottomSpec.setImageResource(resHelper.getDrawableId("splash_bottom_spec_360_sf"));
        } else if (spec.equals("360HD")) {
            delayBottomSpec.setImageResource(resHelper.getDrawableId("splash_bottom_spec_360_hd"));
            updateBottomSpec.setImageResource(resHelper.getDrawableId("splash_bottom_spec_360_hd"));
        } else if (spec.equals("qqSF")) {
            delayBottomSpec.setImageResource(resHelper.getDrawableId("splash_bottom_spec_qq_sf"));
            updateBottomSpec.setImageResource(resHelper.getDrawableId("splash_bottom_spec_qq_sf"));
        } else if (spec.equals("wandoujiaHD")) {
            delayBottomSpec.setImageResource(resHelper.getDrawableId("splash_bottom_spec_wandoujia_hd"));
            updateBottomSpec.setImageResource(resHelper.getDrawableId("splash_bottom_spec_wandoujia_hd"));
        } else if (spec.equals("91SF") || spec.equals("hiapkSF")) {
            delayBottomSpec.setImageResource(resHelper.getDrawableId("splash_bottom_spec_91_hiapk_sf"));
            updateBottomSpec.setImageResource(resHelper.getDrawableId("splash_bottom_spec_91_hiapk_sf"));
        } else if (spec.equals("baiduSF")) {
            delayBottomSpec.setImageResource(resHelper.getDrawableId("splash_bottom_spec_baidu_sf"));
            updateBottomSpec.setImageResource(resHelper.getDrawableId("splash_bottom_spec_baidu_sf"));
        } else if (spec.equals("lenovoSF")) {
            delayBottomSpec.setImageResource(resHelper.getDrawableId("splash_bottom_spec_lenovo_sf"));
            updateBottomSpec.setImageResource(resHelper.getDrawableId("splash_bottom_spec_lenovo_sf"));
        } else if (spec.equals("lenovoHD")) {
            delayBottomSpec.setImageResource(resHelper.getDrawableId("splash_bottom_spec_lenovo_hd"));
            updateBottomSpec.setImageResource(resHelper.getDrawableId("splash_bottom_spec_lenovo_hd"));
        } else if (spec.equals("nearmeSF")) {
            delayBottomSpec.setImageResource(resHelper.getDrawableId("splash_bottom_spec_nearme_sf"));
            updateBottomSpec.setImageResource(resHelper.getDrawableId("splash_bottom_spec_nearme_sf"));
        } else if (spec.equals("meizuSF")) {
            delayBottomSpec.setImageResource(resHelper.getDrawableId("splash_bottom_spec_meizu_sf"));
            updateBottomSpec.setImageResource(resHelper.getDrawableId("splash_bottom_spec_meizu_sf"));
        } else if (spec.equals("taobaoHD")) {
            delayBottomSpec.setImageResource(resHelper.getDrawableId("splash_bottom_spec_taobao_hd"));
            updateBottomSpec.setImageResource(resHelper.getDrawableId("splash_bottom_spec_taobao_hd"));
        }
    }

    /**
     * Builds one page per drawable, each a vertical LinearLayout holding the inflated text layout
     * with its navigation drawable as background, then wires the pager's adapter and listeners. It
     * runs when MSG_SHOW_GUIDE is handled, which is posted only once, from the delay message.
     */
    private void initGuidePages() {
        //准备滑动出现的用户导航图
        int[] iconResIds = new int[] {
                resHelper.getDrawableId("navigation_1"),
                resHelper.getDrawableId("navigation_2"),
                resHelper.getDrawableId("navigation_3"),
                resHelper.getDrawableId("navigation_4") };
        pageViews = new ArrayList<View>(iconResIds.length);

        for (int i=0; i < iconResIds.length; i++) {
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            View pageContent = LayoutInflater.from(context).inflate(
                    resHelper.getLayoutId("splash_textview"), linearLayout, false);
            TextView tv1 = (TextView) pageContent.findViewById(resHelper.getViewId("tv1"));
            TextView tv2 = (TextView) pageContent.findViewById(resHelper.getViewId("tv2"));
            TextView tv3 = (TextView) pageContent.findViewById(resHelper.getViewId("tv3"));
            TextView tv4 = (TextView) pageContent.findViewById(resHelper.getViewId("tv4"));
            TextView tv5 = (TextView) pageContent.findViewById(resHelper.getViewId("tv5"));
            TextView tv6 = (TextView) pageContent.findViewById(resHelper.getViewId("tv6"));
            // The six TextViews get TextStyler before their texts are set and are also handed to a
            // new Linklist for each page.
            TextStyler.apply(context, tv1, tv2 , tv3, tv4, tv5, tv6);
            Linklist linklist=new Linklist();
            linklist.createlink(tv1, tv2, tv3, tv4, tv5, tv6);
            // Only page 0 calls startAnim on its Linklist while being built; pages 1 to 3 store
            // theirs as the page layout's tag instead.
            if (i==0){
                tv1.setText(context.getString(resHelper.getStringId("splash_11")));
                tv2.setText(context.getString(resHelper.getStringId("splash_12")));
                tv3.setText(context.getString(resHelper.getStringId("splash_13")));
                tv4.setText(context.getString(resHelper.getStringId("splash_14")));
                tv5.setText(context.getString(resHelper.getStringId("splash_15")));
                tv6.setText(context.getString(resHelper.getStringId("splash_16")));
                linklist.startAnim(context);
            }
            else if(i==1){
                tv1.setText(context.getString(resHelper.getStringId("splash_21")));
                tv2.setText(context.getString(resHelper.getStringId("splash_22")));
                tv3.setText(context.getString(resHelper.getStringId("splash_23")));
                tv4.setText(context.getString(resHelper.getStringId("splash_24")));
                tv5.setText(context.getString(resHelper.getStringId("splash_25")));
                tv6.setText(context.getString(resHelper.getStringId("splash_26")));
                linearLayout.setTag(linklist);
            }
            else if (i==2){
                tv1.setText(context.getString(resHelper.getStringId("splash_31")));
                tv2.setText(context.getString(resHelper.getStringId("splash_32")));
                tv3.setText(context.getString(resHelper.getStringId("splash_33")));
                tv4.setText(context.getString(resHelper.getStringId("splash_34")));
                tv5.setText(context.getString(resHelper.getStringId("splash_35")));
                tv6.setText(context.getString(resHelper.getStringId("splash_36")));
                linearLayout.setTag(linklist);
            }
            else if (i==3){
                tv1.setText(context.getString(resHelper.getStringId("splash_41")));
                tv2.setText(context.getString(resHelper.getStringId("splash_42")));
                tv3.setText(context.getString(resHelper.getStringId("splash_43")));
                tv4.setText(context.getString(resHelper.getStringId("splash_44")));
                tv5.setText(context.getString(resHelper.getStringId("splash_45")));
                tv6.setText(context.getString(resHelper.getStringId("splash_46")));
                linearLayout.setTag(linklist);
                // The enter button is looked up only in the last page's content, so enterButton
                // stays null until the pages are built.
                enterButton = (Button) pageContent.findViewById(resHelper.getViewId("enter_btn"));
                enterButton.setOnClickListener(this);
                enterButton.setVisibility(View.VISIBLE);
                TextStyler.apply(context, enterButton);
            }
            linearLayout.addView(pageContent);
            // Page i gets iconResIds[i] as background; the loop runs over that array's length, but
            // only indexes 0 to 3 receive texts.
            linearLayout.setBackgroundResource(iconResIds[i]);
            pageViews.add(linearLayout);
        }

        pagerAdapter = new GuidePagerAdapter();
        guideViewPager.setAdapter(pagerAdapter);
        guideViewPager.setOnPageChangeListener(new SplashGuildPageListener(this));
        // A touch listener sees events before the pager's own handling, and returning true from it
        // keeps the pager from processing that event.
        guideViewPager.setOnTouchListener(new PageTouchListener());
    }

    private void enterMain() {
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP removes activities above an existing MainActivity in the task; finishing the
        // host afterwards keeps Back from returning to the splash.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        ((Activity) context).finish();
    }

    /**
     * Called when the user leaves the last guide page by touch. pendingEnter is checked before
     * updateFailed, so a success recorded earlier goes straight to main with a slide animation.
     */
    private void finishGuideWithTransition() {
        if (pendingEnter) {
            // overridePendingTransition applies to the activity switch just requested, so it has
            // to come right after startActivity and finish inside enterMain.
            enterMain();
            ((Activity) context).overridePendingTransition(
                    resHelper.getAnimId("push_left_in_first"),
                    resHelper.getAnimId("push_left_out_first"));
        } else if (updateFailed) {
            guideHandler.sendEmptyMessage(MSG_SHOW_ENTER);
        } else {
            guideHandler.sendEmptyMessage(MSG_SHOW_UPDATE);
        }
    }

    /**
     * Serves the prebuilt pageViews instead of creating pages on demand.
     */
    private class GuidePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                Object object) {
            // Pages stay cached in pageViews, so destroying only detaches the view and
            // instantiateItem later re-adds the same object.
            container.removeView(pageViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }
    }

    public class PageTouchListener implements OnTouchListener {
        /**
         * downX is recorded on ACTION_DOWN and used by both MOVE and UP; upX only holds the latest
         * release position.
         */
        private float downX = 0, upX = 0;

        /**
         * Set during a rightward drag on the last page and cleared by the next release, so that
         * release neither finishes the guide nor is consumed.
         */
        private boolean swipingBack;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean consumed = false;
            ViewPager viewPager = (ViewPager) view;
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                upX = event.getX();
                // Positive when the finger moved left. With a 12 px threshold, down 300 and up 100
                // give 200, which on the last page finishes the guide; down 100 and up 300 give
                // -200, which does not.
                float subX = downX - upX;

                // On the last page, every release except a rightward drag past the threshold
                // finishes the guide. A rightward drag seen in ACTION_MOVE sets
                // swipingBack, so the next UP only clears the flag and the pager can go
                // back.
                if (viewPager.getCurrentItem() == pagerAdapter.getCount() - 1) {
                    if (swipingBack) {
                        swipingBack = false;
                    } else {
                        if (subX > - swipeThreshold) {
                            finishGuideWithTransition();
                            consumed = true;
                        }
                    }
                } else {
                    // Travel beyond the threshold on an earlier page counts as a swipe, so the
                    // event is left unconsumed and the pager turns the page itself.
                    if (Math.abs(subX) > swipeThreshold) {
                        break;
                    }
                    // 这里比较难理解的是, 如果viewpager显示的是最后一屏, 那么直接进入主界面或更新界面, 
                    // 如果viewpager显示的不是最后一屏, 也就代表着可以继续将它划动到下一屏去.
                    int idx = guideViewPager.getCurrentItem();
                    if (idx < pagerAdapter.getCount() - 1) {
                        // A release within the threshold counts as a tap and advances one page;
                        // for example down 200 and up 195 give |5|, which is not above 12.
                        guideViewPager.setCurrentItem(idx + 1);
                    } else {
                        if (pendingEnter) {
                            enterMain();
                        } else {
                            if (updateFailed) {
                                guideHandler.sendEmptyMessage(MSG_SHOW_ENTER);
                            } else {
                                guideHandler.sendEmptyMessage(MSG_SHOW_UPDATE);
                            }
                        }
                    }
                    // Consuming the tap stops the pager from also handling this release.
                    consumed = true;
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // Only the last page tracks movement; moveXSub has the same sign as subX, so a
                // value below the negative threshold means a rightward drag back toward the
                // previous page.
                if (viewPager.getCurrentItem() == pagerAdapter.getCount() - 1) {
                    float moveX = event.getX();
                    float moveXSub = downX - moveX;
                    if (moveXSub < - swipeThreshold) {
                        swipingBack = true;
                    }
                }
                break;
            }

            return consumed;
        }
    }

    private class GuideHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_SHOW_DELAY:
                // This is the only place MSG_SHOW_GUIDE is posted, so it alone ends the delay
                // screen after DELAY_MILLIS.
                guideHandler.sendEmptyMessageDelayed(MSG_SHOW_GUIDE, DELAY_MILLIS);
                delayContainer.setVisibility(View.VISIBLE);
                guideViewPager.setVisibility(View.GONE);
                updateContainer.setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the updating row's space reserved while it is
                // hidden.
                updatingLayout.setVisibility(View.INVISIBLE);
                state = STATE_DELAY;
                break;
            case MSG_SHOW_GUIDE:
                // Building the pages here instead of in initViews defers their inflation until the
                // delay has passed.
                initGuidePages();
                delayContainer.setVisibility(View.GONE);
                guideViewPager.setVisibility(View.VISIBLE);
                updateContainer.setVisibility(View.GONE);
                updatingLayout.setVisibility(View.INVISIBLE);
                state = STATE_GUIDE;
                break;
            case MSG_SHOW_UPDATE:
                delayContainer.setVisibility(View.GONE);
                guideViewPager.setVisibility(View.GONE);
                updateContainer.setVisibility(View.VISIBLE);
                // The update screen shows the updating row; the enter screen reuses the same
                // container with that row hidden.
                updatingLayout.setVisibility(View.VISIBLE);
                state = STATE_UPDATE;
                break;
            case MSG_SHOW_ENTER:
                delayContainer.setVisibility(View.GONE);
                guideViewPager.setVisibility(View.GONE);
                updateContainer.setVisibility(View.VISIBLE);
                updatingLayout.setVisibility(View.INVISIBLE);
                // An id of 0 means no setter supplied one, so the layout's default text stays.
                if (failedPromptRes > 0) {
                    updateFailedPrompt.setText(failedPromptRes);
                }
                if (failedReasonRes > 0) {
                    updateFailedReason.setText(failedReasonRes);
                }
                state = STATE_ENTER;
                break;
            default:
                // Unknown codes are only logged, and state does not change.
                DebugUtils.logUnknownType(msg.what);
            }
        }
    }

}
