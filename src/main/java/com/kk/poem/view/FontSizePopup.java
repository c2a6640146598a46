/*
 * Shows a popup anchored to the bottom of the screen with three font-size buttons (small, medium,
 * big) and saves the size the user picks. The constructor inflates the layout once and gives each
 * button a FontClickListener. It also gives the button matching the stored size its highlighted
 * background. show creates the PopupWindow lazily around that view and displays it at the bottom
 * of the activity's window. A click saves the size through PreferenceStore, shows a toast on
 * success, logs an analytics event, dismisses the popup and passes the resulting size to the
 * FontResetListener.
 */
package com.kk.poem.view;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.kk.poem.analytics.Analytics;
import com.kk.poem.util.ResourceHelper;
import com.kk.poem.provider.PreferenceStore;

public class FontSizePopup {

    private Activity activity;

    private FontResetListener listener;

    private ResourceHelper resources;

    public FontSizePopup(Activity activity, FontResetListener listener) {
    	this.activity = activity;
    	this.listener = listener;
    	resources = new ResourceHelper(activity.getResources(), this.activity);
    	LayoutInflater inflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Inflated once here. show wraps this same view, so the buttons bound next stay wired for
    	// the popup's lifetime.
    	contentView = inflater.inflate(
        resources.getLayoutId("font_window"), null);
    	bindButtons(contentView);
    
    }

    /**
     * Receives the size a click ended with: 1, 2 or 3, falling back to 2 when the store rejects
     * the new value.
     */
    public interface FontResetListener {

    	public void onFontReset(int fontSize);
    }

    public class FontClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Font sizes: 1 = small, 2 = medium, 3 = big; medium unless changed.
            int fontSize = 2;
            // Ids are resolved by name on each click and compared with the clicked view's id; a
            // view matching none of the three leaves fontSize at 2 but still dismisses the popup
            // and notifies the listener.
            int currentid = v.getId();
            int smallId = resources.getViewId("fontsize_radiobutton_small_id");
            int middleId = resources.getViewId(
                    "fontsize_radiobutton_medium_id");
            int bigId = resources.getViewId("fontsize_radiobutton_big_id");

            if (currentid == smallId) {
                if (PreferenceStore.setFontSize(activity, 1)) {
                    Toast.makeText(activity,
                            resources.getStringId("fontsize_change_small"),
                            Toast.LENGTH_SHORT).show();
                    fontSize = 1;
                } else {
                    fontSize = 2;
                }

                Analytics
                        .onEvent(activity, "setting_fontsize_small");
            } else if (currentid == middleId) {
                if (PreferenceStore.setFontSize(activity, 2)) {
                    Toast.makeText(activity,
                            resources.getStringId("fontsize_change_medium"),
                            Toast.LENGTH_SHORT).show();
                    fontSize = 2;
                }
                Analytics
                        .onEvent(activity, "setting_fontsize_middle");
            } else if (currentid == bigId) {
                // If saving 3 fails, fontSize keeps its default of 2 and the listener receives 2;
                // the medium branch behaves the same way.
                if (PreferenceStore.setFontSize(activity, 3)) {
                    Toast.makeText(activity,
                            resources.getStringId("fontsize_change_big"),
                            Toast.LENGTH_SHORT).show();
                    fontSize = 3;
                }
                Analytics.onEvent(activity, "setting_fontsize_large");
            }
            // popupWindow is only created by show, hence the null check before dismissing.
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            listener.onFontReset(fontSize);
        }

    }

    /**
     * Created by the first show and reused afterwards, so the popup keeps one window around the
     * single inflated content view.
     */
    PopupWindow popupWindow;

    public void show() {
        if (popupWindow == null) {
            // Width fills the parent and height wraps the content; the last argument makes the
            // window focusable.
            popupWindow = new PopupWindow(contentView,
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setOutsideTouchable(true);
            // 窗体背景
            popupWindow.setBackgroundDrawable(activity.getResources()
                    .getDrawable(
                            resources.getDrawableId("arrow_down")));

        }

        // Guards against showing the same window twice when show is called repeatedly.
        if (!popupWindow.isShowing()) {
            // 显示悬浮窗口的位置
            popupWindow.showAtLocation(activity.getWindow().getDecorView(),
                    Gravity.BOTTOM, 0, 0);
        }
    }

    private View bigButton;
    private View mediumButton;
    private View smallButton;
    ViewGroup.LayoutParams layoutParams;

    View contentView;

    private void bindButtons(View contentView) {
        // The stored size is read only here, at construction, so the highlight reflects that value
        // and later clicks do not change it.
        int fontsize = PreferenceStore.getFontSize(this.activity);

        bigButton = contentView.findViewById(resources
                .getViewId("fontsize_radiobutton_big_id"));
        mediumButton = contentView
                .findViewById(resources.getViewId("fontsize_radiobutton_medium_id"));
        smallButton = contentView
                .findViewById(resources.getViewId("fontsize_radiobutton_small_id"));
        // Each button gets its own FontClickListener instance; the listener tells the buttons
        // apart by view id.
        bigButton.setOnClickListener(new FontClickListener());
        mediumButton.setOnClickListener(new FontClickListener());
        smallButton.setOnClickListener(new FontClickListener());

        // Only one button gets a highlight drawable; a stored value outside 1 to 3 highlights
        // none.
        if (fontsize == 1) {
            smallButton.setBackgroundResource(resources
                    .getDrawableId("font_small"));
        } else if (fontsize == 2) {
            mediumButton.setBackgroundResource(resources
                    .getDrawableId("font_medium"));
        } else if (fontsize == 3) {
            bigButton.setBackgroundResource(resources
                    .getDrawableId("font_big"));
        }
    }

}
