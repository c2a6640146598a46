/*
 * Turns swipe gestures on a DetailActivity into navigation. Only onFling acts, and only once the
 * activity's flingEnabled flag is set; the other callbacks return false or do nothing. A
 * horizontal swipe longer than the huadong_length dimension moves the activity's page index within
 * 0 to 3 and calls checkCurrentItem. A vertical swipe of that length opens a new DetailActivity
 * for nextPoemId or prevPoemId and finishes the current one, or shows a toast when that id is
 * negative.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

class DetailGestureListener implements  GestureDetector.OnGestureListener {

    final DetailActivity activity;

    DetailGestureListener(DetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        // No fling is handled unless flingEnabled is set, and then the method returns false.
        if(activity.flingEnabled){
        
        // Directions are tested in a fixed order, horizontal before vertical, so a diagonal swipe
        // that passes the threshold on both axes counts as a page turn. Here the finger moved
        // right to left (start x larger than end x), which lowers the index.
        if ((e1.getX() - e2.getX()) > activity.getResources().getDimension(
                activity.resIdUtil.getDimenId("huadong_length"))) {
            if (activity.index != 0) { // 如果不是显示第1页，翻到上一页
                activity.index = activity.index - 1;
                activity.checkCurrentItem();
            }

            // Returns true even when the index is already 0, so the swipe is consumed with no page
            // change.
            return true;
        } else if ((e2.getX() - e1.getX()) > activity.getResources().getDimension(
                activity.resIdUtil.getDimenId("huadong_length"))) {
            if (activity.index != 3) { // 如果不是显示最后一页，翻到下一页
                activity.index = activity.index + 1;
                activity.checkCurrentItem();
            }

            return true;
            
        } else if ((e1.getY() - e2.getY()) > activity.getResources().getDimension(
                activity.resIdUtil.getDimenId("huadong_length"))) {
            // The finger moved upward here; a negative nextPoemId means there is no poem to open.
            if (activity.nextPoemId >= 0) {

                Intent intent = new Intent();
                intent.setClass(activity, DetailActivity.class);
                intent.putExtra("_id", activity.nextPoemId);
                activity.startActivity(intent);
                // The transition is set straight after startActivity and before finish, so the new
                // screen slides in from the bottom while this one leaves at the top.
                activity.overridePendingTransition(activity.resIdUtil.getAnimId("in_from_bottom"),
                        activity.resIdUtil.getAnimId("out_to_top"));
                activity.finish();
                return true;
            } else {
                // There is no return in this branch: after the toast, control falls through to
                // return false.
                Toast.makeText(activity.getApplicationContext(), activity.getString(activity.resIdUtil.getStringId("first_poem")),
                        Toast.LENGTH_SHORT).show();
            }
        } else if ((e2.getY() - e1.getY()) > activity.getResources().getDimension(
                activity.resIdUtil.getDimenId("huadong_length"))) {
            if (activity.prevPoemId >= 0) {
                Intent intent = new Intent();
                intent.setClass(activity, DetailActivity.class);
                intent.putExtra("_id", activity.prevPoemId);
                activity.startActivity(intent);
                activity.overridePendingTransition(activity.resIdUtil.getAnimId("in_from_top"),
                        activity.resIdUtil.getAnimId("out_to_bottom"));
                activity.finish();
                return true;
            } else {
                // Mirrors the upward branch with prevPoemId and the opposite animations; the toast
                // is shown through the activity's helper and control again falls through to return
                // false.
                activity.showToastShortMsgByIdStr("last_poem");
            }
        }
        }
        // Reached when fling is disabled, when no direction passes the threshold, or when a
        // vertical swipe had no poem to open.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {

        return false;
    }



    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

}
