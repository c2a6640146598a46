/*
 * Touch listener that passes every MotionEvent to the HorListView's gestureDetector and returns
 * the detector's result as whether the event was consumed.
 */
package com.kk.poem.view;

import android.view.MotionEvent;
import android.view.View;

class HorizontalListViewTouchListener implements View.OnTouchListener
{
    final HorListView listView;
    
    HorizontalListViewTouchListener(final HorListView listView) {
        super();
        this.listView = listView;
    }
    
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        return listView.gestureDetector.onTouchEvent(motionEvent);
    }
}
