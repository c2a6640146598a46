/*
 * Gesture callbacks for HorListView that forward onDown and onFling to the view, add scroll
 * distance to scrollOffset, and map taps and long presses to adapter items. Hit testing compares
 * the event's raw screen point with each child's on-screen rectangle and takes the first child
 * that contains it. A hit on child i maps to adapter position leftViewIndex + 1 + i. That position
 * and its item id go to whichever of the click, selection or long-click listeners are set.
 */
package com.kk.poem.view;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class HorizontalListViewsGestureListener extends GestureDetector.SimpleOnGestureListener
{
    final HorListView listView;
    
    HorizontalListViewsGestureListener(final HorListView listView) {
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
            // Updated under the view's monitor, which the data observers also hold when setting
            // dataChanged; distanceX is truncated to whole pixels.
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
                if (listView.onItemClickListener != null) {
                    // Example: with leftViewIndex 2, tapping the first child (i = 0) reports
                    // position 3 and adapter.getItemId(3).
                    listView.onItemClickListener.onItemClick(listView, child, listView.leftViewIndex + 1 + i, listView.adapter.getItemId(listView.leftViewIndex + 1 + i));
                }
                // When both listeners are set, one tap fires the click listener first, then the
                // selection listener.
                if (listView.onItemSelectedListener != null) {
                    listView.onItemSelectedListener.onItemSelected(listView, child, listView.leftViewIndex + 1 + i, listView.adapter.getItemId(listView.leftViewIndex + 1 + i));
                }
                break;
            }
            ++i;
        }
        // Returns true even when no child was hit, so the tap counts as handled.
        return true;
    }
    
    public void onLongPress(final MotionEvent motionEvent) {
        final int childCount = listView.getChildCount();
        int i = 0;
        while (i < childCount) {
            final View child = listView.getChildAt(i);
            if (this.isEventInView(motionEvent, child)) {
                if (listView.onItemLongClickListener != null) {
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
        view.getLocationOnScreen(location);
        final int left = location[0];
        final int right = left + view.getWidth();
        final int top = location[1];
        final int bottom = top + view.getHeight();
        // Rect.contains excludes the right and bottom edges, so a point on a shared boundary
        // matches only the neighbouring child that starts there.
        rect.set(left, top, right, bottom);
        return rect.contains((int)motionEvent.getRawX(), (int)motionEvent.getRawY());
    }
}
