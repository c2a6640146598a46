package com.kk.poem.view;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns gestures into scroll offset changes and into clicks, selections and long presses at
 * adapter positions.
 */
class HorizontalListViewsGestureListener extends GestureDetector.SimpleOnGestureListener
{
    final HorListView listViews;
    
    HorizontalListViewsGestureListener(final HorListView listViews) {
        super();
        this.listViews = listViews;
    }
    
    public boolean onDown(final MotionEvent motionEvent) {
        return listViews.onDown(motionEvent);
    }
    
    public boolean onFling(final MotionEvent motionEvent, final MotionEvent motionEvent2, final float velocityX, final float velocityY) {
        return listViews.onFling(motionEvent, motionEvent2, velocityX, velocityY);
    }
    
    public boolean onScroll(final MotionEvent motionEvent, final MotionEvent motionEvent2, final float distanceX, final float distanceY) {
        synchronized (listViews) {
            // distanceX is positive when the finger moves left. It is truncated to int each step
            // and applied under the view's lock.
            listViews.scrollOffset += (int)distanceX;
        }
        listViews.requestLayout();
        return true;
    }
    
    public boolean onSingleTapConfirmed(final MotionEvent motionEvent) {
        int i = 0;
        // The first child whose screen bounds hold the tap wins, so overlapping children resolve
        // to the leftmost.
        while (i < listViews.getChildCount()) {
            final View child = listViews.getChildAt(i);
            if (this.isEventInView(motionEvent, child)) {
                if (listViews.onItemClickListener != null) {
                    // Position is leftViewIndex + 1 + i. With leftViewIndex 4, the third child (i
                    // = 2) is position 7. Click and selection receive the same position and id.
                    listViews.onItemClickListener.onItemClick(listViews, child, listViews.leftViewIndex + 1 + i, listViews.adapter.getItemId(listViews.leftViewIndex + 1 + i));
                }
                if (listViews.onItemSelectedListener != null) {
                    listViews.onItemSelectedListener.onItemSelected(listViews, child, listViews.leftViewIndex + 1 + i, listViews.adapter.getItemId(listViews.leftViewIndex + 1 + i));
                }
                break;
            }
            ++i;
        }
        // The tap is consumed even when it hits no child.
        return true;
    }
    
    public void onLongPress(final MotionEvent motionEvent) {
        final int childCount = listViews.getChildCount();
        int i = 0;
        while (i < childCount) {
            final View child = listViews.getChildAt(i);
            if (this.isEventInView(motionEvent, child)) {
                if (listViews.onItemLongClickListener != null) {
                    // Same position mapping as a tap: leftViewIndex + 1 + i.
                    listViews.onItemLongClickListener.onItemLongClick(listViews, child, listViews.leftViewIndex + 1 + i, listViews.adapter.getItemId(i + (listViews.leftViewIndex + 1)));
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
        rect.set(left, top, right, bottom);
        return rect.contains((int)motionEvent.getRawX(), (int)motionEvent.getRawY());
    }
}
