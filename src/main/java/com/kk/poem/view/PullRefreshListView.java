/*
 * A ListView that hides its header with a negative top padding equal to the header's measured
 * height. While the list is at its top, onTouchEvent turns a downward drag into padding, stepping
 * the state through DONE, PULL and RELEASE. A release in RELEASE moves to REFRESHING and calls
 * onRefresh, and the header stays shown until onRefreshComplete. Independently, onScroll calls
 * onLoadMore when the end comes into view, once until onLoadMoreComplete. setState touches the
 * header views, so setActivity has to run before a refresh can complete.
 */
package com.kk.poem.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kk.poem.util.ResourceHelper;

/**
 * 下拉刷新、滑到底部加载更多的列表。The pull-to-refresh header is list position 0 and the
 * load-more footer follows the last row; neither is clickable.
 */
public class PullRefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface PullRefreshListener {
		void onRefresh(PullRefreshListView listView);

		void onLoadMore(PullRefreshListView listView);
	}

	private static final int STATE_DONE = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;

	/** The header comes down half as far as the finger moves. */
	private static final int PULL_RATIO = 2;

	private PullRefreshListener listener;
	private ResourceHelper resHelper;
	private View headerView;
	private TextView headerText;
	private ProgressBar headerProgress;
	private View footerView;
	/**
	 * The header's natural height. A top padding of minus this value hides the header fully, and a
	 * padding of 0 shows all of it.
	 */
	private int headerHeight;
	private int state = STATE_DONE;
	/**
	 * True while the current gesture is measuring a pull. startY is where that measuring began,
	 * which is not always the down event.
	 */
	private boolean tracking;
	private float startY;
	private boolean loadMoreEnabled = true;
	/**
	 * Set when onLoadMore is called and cleared only by onLoadMoreComplete, so scrolling in
	 * between asks for nothing more.
	 */
	private boolean loadingMore;

	public PullRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The list listens to its own scrolling. Because ListView keeps a single scroll listener,
		// a later setOnScrollListener call would replace this one and stop load-more.
		setOnScrollListener(this);
	}

	/**
	 * Builds the header (layout refresh_header) and the footer (layout refresh_footer) with the
	 * activity's inflater and adds them to the list.
	 */
	public void setActivity(Activity activity) {
		resHelper = new ResourceHelper(activity.getResources(), activity);
		LayoutInflater inflater = activity.getLayoutInflater();

		headerView = inflater.inflate(resHelper.getLayoutId("refresh_header"), this, false);
		headerText = (TextView) headerView.findViewById(resHelper.getViewId("refresh_header_text"));
		headerProgress = (ProgressBar) headerView.findViewById(resHelper.getViewId("refresh_header_progress"));
		// Unspecified specs give the header its natural size before the list has laid it out. That
		// height is then used as the hiding padding and the release threshold.
		headerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = headerView.getMeasuredHeight();
		setState(STATE_DONE);
		// Passing false as the last argument makes the header unselectable, so it never reaches
		// item clicks.
		addHeaderView(headerView, null, false);

		footerView = inflater.inflate(resHelper.getLayoutId("refresh_footer"), this, false);
		addFooterView(footerView, null, false);
	}

	public void setPullRefreshListener(PullRefreshListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows or removes the load-more footer; with it off, reaching the end loads nothing.
	 */
	public void setLoadMoreEnabled(boolean enabled) {
		loadMoreEnabled = enabled;
		// Checking the footer count keeps the footer from being added twice or removed when it is
		// absent. Any other footer also counts toward this total.
		if (enabled && getFooterViewsCount() == 0) {
			addFooterView(footerView, null, false);
		} else if (!enabled && getFooterViewsCount() > 0) {
			removeFooterView(footerView);
		}
	}

	public void onRefreshComplete() {
		setState(STATE_DONE);
	}

	public void onLoadMoreComplete() {
		loadingMore = false;
	}

	private void setState(int newState) {
		state = newState;
		switch (state) {
		case STATE_DONE:
			// A negative top padding as tall as the header pushes its content out of view.
			setHeaderTop(-headerHeight);
			headerText.setText(resHelper.getStringId("pull_to_refresh_pull_label"));
			headerProgress.setVisibility(View.GONE);
			break;
		case STATE_PULL:
			headerText.setText(resHelper.getStringId("pull_to_refresh_pull_label"));
			break;
		case STATE_RELEASE:
			headerText.setText(resHelper.getStringId("pull_to_refresh_release_label"));
			break;
		case STATE_REFRESHING:
			setHeaderTop(0);
			headerText.setText(resHelper.getStringId("pull_to_refresh_refreshing_label"));
			headerProgress.setVisibility(View.VISIBLE);
			break;
		}
	}

	private void setHeaderTop(int top) {
		headerView.setPadding(headerView.getPaddingLeft(), top, headerView.getPaddingRight(),
				headerView.getPaddingBottom());
	}

	/**
	 * With the header at the top, pulling down shows it; released far enough, the list
	 * refreshes.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// During a refresh the pull logic is skipped, and touches only scroll the list.
		if (headerView != null && state != STATE_REFRESHING) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A pull is tracked only when the gesture starts with the header row at the top.
				tracking = getFirstVisiblePosition() == 0;
				startY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// A gesture that started lower begins tracking once the list is back at its top.
				// It measures from that point, so the header does not jump open.
				if (!tracking && getFirstVisiblePosition() == 0) {
					tracking = true;
					startY = ev.getY();
				}
				if (tracking) {
					// The cast applies to the difference, and then integer division by 2
					// truncates. Example with headerHeight 80: a 120 px drag gives pull 60, so the
					// state is PULL and the padding is -20, showing 60 px of header. A 160 px drag
					// gives 80, which reaches RELEASE with padding 0.
					int pull = (int) (ev.getY() - startY) / PULL_RATIO;
					if (pull > 0) {
						setState(pull >= headerHeight ? STATE_RELEASE : STATE_PULL);
						setHeaderTop(pull - headerHeight);
					} else if (state != STATE_DONE) {
						setState(STATE_DONE);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				tracking = false;
				// Releasing below the threshold, in PULL, just hides the header; only RELEASE
				// starts a refresh.
				if (state == STATE_RELEASE) {
					setState(STATE_REFRESHING);
					if (listener != null) {
						listener.onRefresh(this);
					}
				} else if (state == STATE_PULL) {
					setState(STATE_DONE);
				}
				break;
			}
		}
		// The event always goes on to ListView, so normal scrolling continues under a pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * The last row coming into view asks the listener for more, once until onLoadMoreComplete.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// totalItemCount includes the header and footer, so it must exceed their count for at
		// least one real row to exist. The last visible index reaching the total means the end is
		// on screen.
		if (loadMoreEnabled && !loadingMore && state != STATE_REFRESHING && listener != null
				&& totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			// Set before the call, so scroll callbacks that arrive during or after onLoadMore do
			// not ask again.
			loadingMore = true;
			listener.onLoadMore(this);
		}
	}
}
