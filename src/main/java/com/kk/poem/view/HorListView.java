package com.kk.poem.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 横向列表：把 adapter 的视图从左到右排开，随手指滚动、惯性滑动，回收移出屏幕的视图。
 * Positions are in content pixels: currentX is where the last layout stood, nextX where the next
 * one goes. Taps go to the children; a horizontal drag is taken from them and scrolls the list.
 */
public class HorListView extends AdapterView<ListAdapter> {

	/**
	 * 滚动进度：current 是已显示到的条目数（最右边可见条目的下标 + 1），total 是条目总数
	 */
	public interface ScrollListener {
		void onScrollProgress(int current, int total);
	}

	ListAdapter adapter;
	/** Adapter index of the item just left of the first child (-1 when the first child is item 0). */
	int leftViewIndex = -1;
	/** Adapter index of the item that would come right of the last child. */
	private int rightViewIndex = 0;
	private int currentX;
	private int nextX;
	private int maxX = Integer.MAX_VALUE;
	/** Left edge of the first child, in view coordinates. */
	private int displayOffset = 0;
	/** Finger scroll not yet laid out; HorListViewGestureListener adds to it under the view's lock. */
	int scrollOffset;
	boolean dataChanged = false;
	/** False until the progress listener has been told about the current data. */
	boolean dataNotified = false;
	private int lastProgress = -1;
	private Scroller scroller;
	GestureDetector gestureDetector;
	private Queue<View> removedViews = new LinkedList<View>();
	OnItemClickListener onItemClickListener;
	OnItemSelectedListener onItemSelectedListener;
	OnItemLongClickListener onItemLongClickListener;
	private ScrollListener progressListener;
	private int selectedPosition = INVALID_POSITION;
	private int touchSlop;
	private float downX;
	private DataSetObserver dataObserver = new HorListViewDataObserver(this);
	private Runnable layoutTask = new HorListViewLayoutTask(this);

	public HorListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new HorListViewGestureListener(this));
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void bindAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataObserver);
		}
		this.adapter = adapter;
		adapter.registerDataSetObserver(dataObserver);
		removedViews.clear();
		resetState();
		reset();
		dataNotified = false;
		requestLayout();
	}

	public void setProgressListener(ScrollListener listener) {
		progressListener = listener;
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		bindAdapter(adapter);
	}

	@Override
	public View getSelectedView() {
		return getChildAt(selectedPosition - (leftViewIndex + 1));
	}

	@Override
	public void setSelection(int position) {
		selectedPosition = position;
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		onItemSelectedListener = listener;
	}

	@Override
	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		onItemLongClickListener = listener;
	}

	/**
	 * Back to the first item with no children; the next layout fills the list again.
	 */
	synchronized void reset() {
		leftViewIndex = -1;
		rightViewIndex = 0;
		displayOffset = 0;
		currentX = 0;
		nextX = 0;
		maxX = Integer.MAX_VALUE;
		removeAllViewsInLayout();
	}

	/**
	 * Stops a fling and drops finger scroll not yet laid out.
	 */
	synchronized void resetState() {
		scroller.forceFinished(true);
		scrollOffset = 0;
	}

	boolean onDown(MotionEvent e) {
		scroller.forceFinished(true);
		return true;
	}

	boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		synchronized (this) {
			// The fling starts where the finger left the list, scroll not yet laid out included.
			scroller.fling(nextX + scrollOffset, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
			scrollOffset = 0;
		}
		requestLayout();
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		gestureDetector.onTouchEvent(ev);
		super.dispatchTouchEvent(ev);
		return true;
	}

	/**
	 * Takes the touch from the children once the finger has moved sideways past the touch slop, so
	 * a drag scrolls instead of clicking the item under the finger.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			return Math.abs(ev.getX() - downX) > touchSlop;
		}
		return false;
	}

	@Override
	protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (adapter == null) {
			return;
		}
		if (dataChanged) {
			int oldCurrentX = currentX;
			reset();
			nextX = oldCurrentX;
			dataChanged = false;
			dataNotified = false;
		}
		if (scroller.computeScrollOffset()) {
			nextX = scroller.getCurrX();
		}
		nextX += scrollOffset;
		scrollOffset = 0;
		if (nextX <= 0) {
			nextX = 0;
			scroller.forceFinished(true);
		}
		if (nextX >= maxX) {
			nextX = maxX;
			scroller.forceFinished(true);
		}

		int dx = currentX - nextX;
		removeNonVisibleItems(dx);
		fillList(dx);
		positionItems(dx);
		currentX = nextX;
		notifyProgress();

		// A jump past the end found the last item only now: the next layout pulls back to maxX.
		if (!scroller.isFinished() || currentX > maxX) {
			post(layoutTask);
		}
	}

	/**
	 * displayOffset is where the first child starts, and where the next item goes when no child
	 * is left.
	 */
	private void fillList(int dx) {
		int edge = displayOffset;
		View child = getChildAt(getChildCount() - 1);
		if (child != null) {
			edge = child.getRight();
		}
		fillListRight(edge, dx);
		fillListLeft(displayOffset, dx);
	}

	private void fillListRight(int rightEdge, int dx) {
		while (rightEdge + dx < getWidth() && rightViewIndex < adapter.getCount()) {
			View child = adapter.getView(rightViewIndex, removedViews.poll(), this);
			addAndMeasureChild(child, -1);
			rightEdge += child.getMeasuredWidth();
			// The last item fixes how far the list can scroll.
			if (rightViewIndex == adapter.getCount() - 1) {
				maxX = Math.max(currentX + rightEdge - getWidth(), 0);
			}
			rightViewIndex++;
		}
	}

	private void fillListLeft(int leftEdge, int dx) {
		while (leftEdge + dx > 0 && leftViewIndex >= 0) {
			View child = adapter.getView(leftViewIndex, removedViews.poll(), this);
			addAndMeasureChild(child, 0);
			leftEdge -= child.getMeasuredWidth();
			displayOffset -= child.getMeasuredWidth();
			leftViewIndex--;
		}
	}

	private void removeNonVisibleItems(int dx) {
		View child = getChildAt(0);
		while (child != null && child.getRight() + dx <= 0) {
			displayOffset += child.getMeasuredWidth();
			removedViews.offer(child);
			removeViewInLayout(child);
			leftViewIndex++;
			child = getChildAt(0);
		}

		child = getChildAt(getChildCount() - 1);
		while (child != null && child.getLeft() + dx >= getWidth()) {
			removedViews.offer(child);
			removeViewInLayout(child);
			rightViewIndex--;
			child = getChildAt(getChildCount() - 1);
		}
	}

	private void addAndMeasureChild(View child, int viewPos) {
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
		addViewInLayout(child, viewPos, params, true);
		child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), 0, params.width),
				getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY), 0, params.height));
	}

	private void positionItems(int dx) {
		if (getChildCount() > 0) {
			displayOffset += dx;
			int left = displayOffset;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				int childWidth = child.getMeasuredWidth();
				child.layout(left, 0, left + childWidth, child.getMeasuredHeight());
				left += childWidth;
			}
		}
	}

	/**
	 * Tells the listener how far the shown items reach, when that changed or the data did.
	 */
	private void notifyProgress() {
		if (progressListener != null && adapter.getCount() > 0
				&& (!dataNotified || rightViewIndex != lastProgress)) {
			dataNotified = true;
			lastProgress = rightViewIndex;
			progressListener.onScrollProgress(rightViewIndex, adapter.getCount());
		}
	}
}
