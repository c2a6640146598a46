/*
 * Gesture callbacks for HorListView. onDown and onFling are forwarded to the view. onScroll adds
 * the horizontal distance to scrollOffset under the view's lock and requests layout. onLongPress
 * finds the child whose screen rectangle holds the raw touch point and reports it to
 * onItemLongClickListener, using an adapter position offset from leftViewIndex.
 */
package com.kk.poem.view;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class HorListViewGestureListener extends GestureDetector.SimpleOnGestureListener
{
    final HorListView listView;
    
    HorListViewGestureListener(final HorListView listView) {
        super();
        this.listView = listView;
    }
    
    public boolean onDown(final MotionEvent motionEvent) {
        return listView.onDown(motionEvent);
    }
    
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        return listView.onFling(e1, e2, velocityX, velocityY);
    }
    
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
        synchronized (listView) {
            // distanceX is the drag since the last callback and is positive when the finger moves
            // left; the int cast drops the fractional part on every call.
            listView.scrollOffset += (int)distanceX;
        }
        listView.requestLayout();
        return true;
    }
    
    public boolean onSingleTapConfirmed(final MotionEvent motionEvent) {
        int i = 0;
        while (i < listView.getChildCount()) {
            final View child = listView.getChildAt(i);
            if (this.isEventInView(motionEvent, child)) {
                if (listView.onItemClickListener != null) {}
                if (listView.onItemSelectedListener != null) {}
                break;
            }
            ++i;
        }
        return true;
    }
    
    @Override
    public void onLongPress(final MotionEvent motionEvent) {
        // Children are hit-tested in index order, and the first match wins.
        final int childCount = listView.getChildCount();
        int i = 0;
        while (i < childCount) {
            final View child = listView.getChildAt(i);
            if (this.isEventInView(motionEvent, child)) {
                if (listView.onItemLongClickListener != null) {
                    // Child i sits at adapter position leftViewIndex + 1 + i; for example,
                    // leftViewIndex 4 and the third child (i = 2) give position 7, which is also
                    // passed to getItemId.
                    listView.onItemLongClickListener.onItemLongClick(listView, child, listView.leftViewIndex + 1 + i, listView.adapter.getItemId(i + (listView.leftViewIndex + 1)));
                }
                break;
            }
            ++i;
        }
    }
    
    // True if the event's raw screen position lies within the view's bounds.
    private boolean isEventInView(final MotionEvent motionEvent, final View view) {
        final Rect rect = new Rect();
        final int[] location = { 0, 0 };
        // The view's location and the event's raw coordinates are both in screen space, so no
        // offset conversion is needed; Rect.contains excludes the right and bottom edges.
        view.getLocationOnScreen(location);
        final int left = location[0];
        final int right = left + view.getWidth();
        final int top = location[1];
        final int bottom = top + view.getHeight();
        rect.set(left, top, right, bottom);
        return rect.contains((int)motionEvent.getRawX(), (int)motionEvent.getRawY());
    }
}
