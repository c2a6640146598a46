/*
 * Shows a paged list of recommended apps fetched as JSON over HTTP, and opens an app's URL when
 * its row is tapped. loadApps requests one page of PAGE_SIZE entries starting at mStartIndex by
 * running LoadAppsTask. The task parses the reply on the UI thread into mApps and posts
 * MSG_SUCCESS, MSG_ERROR or MSG_LOAD_MORE_END to ResultHandler. The handler switches between the
 * list, waiting and error views and ends any refresh or load-more in progress. The flags mLoading,
 * mRefreshing and mLoadingMore are shared across these steps and decide whether a page replaces or
 * extends the list.
 */
package com.kk.poem.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.poem.analytics.Analytics;
import com.kk.poem.util.DebugUtils;
import com.kk.poem.util.FileUtil;
import com.kk.poem.util.NetworkUtil;
import com.kk.poem.util.ResultHolder;
import com.kk.poem.view.ImageLoader;
import com.kk.poem.view.PullRefreshListView;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @file TradeActivity.java
 * @brief App交换界面的Activity
 */
public class TradeActivity extends ResIDActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        PullRefreshListView.PullRefreshListener {

    /**
     * The handler is created here on the main thread, so its messages are handled there. The first
     * page is requested last, while mStartIndex is still 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(resIdUtil.getLayoutId("trade"));
        mHandler = new ResultHandler(this);
        mCloseButton = (ImageButton) findViewByIdStr("setting_close_button_id");
        mContainer = (LinearLayout) findViewByIdStr("linear_container");
        mListView = (PullRefreshListView) findViewByIdStr("list_app");
        mWaitingView = (LinearLayout) findViewByIdStr("linear_waiting");
        mErrorView = (LinearLayout) findViewByIdStr("linear_error");
        mRetryButton = (Button) findViewByIdStr("button_retry");
        mCloseButton.setOnClickListener(this);
        mRetryButton.setOnClickListener(this);
        mAdapter = new AppAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setActivity(this);
        mListView.setPullRefreshListener(this);
        mListView.setOnItemClickListener(this);
        loadApps(mStartIndex);
    }

    /**
     * Each resume is reported to Analytics and counted as a trade_page_resume event; onPause
     * reports the matching pause.
     */
    @Override
    public void onResume() {
        super.onResume();
        Analytics.onResume(this);
        Analytics.onEvent(this, "trade_page_resume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Analytics.onPause(this);
    }

    @Override
    protected void onDestroy() {
        mListView.setAdapter(null);
        super.onDestroy();
    }



    /**
     * Close starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which closes the activities above
     * it, this one included, when MainActivity is already in the task. Retry shows the waiting
     * view and reloads from offset 0.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(mCloseButton)) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (v.equals(mRetryButton)) {
            mWaitingView.setVisibility(View.VISIBLE);
            mErrorView.setVisibility(View.GONE);
            mStartIndex = 0;
            loadApps(mStartIndex);
        }
    }

    /**
     * A refresh reloads from offset 0 and re-enables load-more; because mLoadingMore is false, the
     * reply will replace mApps. Without network, the refresh indicator is closed at once.
     */
    @Override
    public void onRefresh(PullRefreshListView listView) {
        if (listView.equals(mListView)) {
            if (NetworkUtil.isNetworkAvailable(this)) {
                mRefreshing = true;
                mListView.setLoadMoreEnabled(true);
                mStartIndex = 0;
                loadApps(mStartIndex);
            } else {
                showToastShortMsgByIdStr("network_disabled");
                mListView.onRefreshComplete();
            }
        }
    }

    /**
     * Load-more raises mStartIndex by one page before the request, for example from 10 to 20, and
     * the reply is appended to mApps.
     */
    @Override
    public void onLoadMore(PullRefreshListView listView) {
        if (listView.equals(mListView)) {
            if (NetworkUtil.isNetworkAvailable(this)) {
                mLoadingMore = true;
                mStartIndex += PAGE_SIZE;
                loadApps(mStartIndex);
            } else {
                showToastShortMsgByIdStr("network_disabled");
                mListView.onLoadMoreComplete();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions are one ahead of mApps indices: position 0 has no app and is ignored,
        // while position 1 opens mApps.get(0).
        int index = position - 1;
        if (index >= 0) {
            if (NetworkUtil.isNetworkAvailable(this)) {
                FileUtil.openUrl(this, mApps.get(index).url);
            } else {
                showToastShortMsgByIdStr("trade_download_without_network");
            }
        }
    }

    private void loadApps(int startIndex) {
        // Does nothing while mLoading is set. The flag is set here, before the task starts, and
        // the task clears it on every result path in onProgressUpdate.
        if (!mLoading) {
            mLoading = true;
            // The query carries startIndex, limit=PAGE_SIZE and a random r value. For the third
            // page this gives startIndex=20&limit=10 plus r.
            Random rand = new Random(System.currentTimeMillis());
            String getUrl = APP_LIST_URL + PARAM_START_INDEX + "=" + startIndex + "&" + PARAM_LIMIT + "="
                    + PAGE_SIZE + "&r=" + rand.nextInt();
            LoadAppsTask task = new LoadAppsTask(this);
            // Above API 10 the task runs on the thread pool, so it is not queued behind other
            // AsyncTasks on the default serial executor; older versions use execute.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getUrl);
            } else {
                task.execute(getUrl);
            }
        }
    }

    /**
     * Fetches one page in the background and passes the status code and body to onProgressUpdate,
     * which runs on the UI thread and does all parsing and mApps changes. The result travels
     * through publishProgress, not through the task's return value.
     */
    private class LoadAppsTask extends AsyncTask<Object, Object, Object> {

        private Context mContext;

        LoadAppsTask(Context context) {
            super();
            mContext = context;
        }

        @Override
        protected Object doInBackground(Object... params) {
            String url = (String) params[0];
            long tid = Thread.currentThread().getId();
            Log.i(mLogTag, "Thread: " + tid + "  GET Url: " + url);
            // ResultHolder carries the response body out of FileUtil.httpGet, whose return value
            // is the status code.
            ResultHolder<String> holder = new ResultHolder<String>(null);
            int retCode = FileUtil.httpGet(url, holder);
            Log.i(mLogTag, "Thread: " + tid + "  RetCode: " + retCode + "  Response: " + holder.value);

            publishProgress(retCode, holder.value);
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            Integer retCode = (Integer) values[0];
            String response = (String) values[1];
            // The HTTP code must be 200 and the body non-empty. Every failure below, whether a bad
            // status field, an empty page or a parse exception, ends as MSG_LOAD_MORE_END during
            // load-more and as MSG_ERROR otherwise.
            if ((retCode == HTTP_OK) && (!TextUtils.isEmpty(response))) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The JSON status field must also equal 200, separately from the HTTP code.
                    if (jsonObject.getInt(KEY_STATUS) != HTTP_OK) {
                        if (mLoadingMore) {
                            mHandler.sendEmptyMessage(MSG_LOAD_MORE_END);
                        } else {
                            mHandler.sendEmptyMessage(MSG_ERROR);
                        }
                        mLoading = false;
                        return;
                    }

                    JSONArray arrayData = jsonObject.getJSONArray(KEY_DATA);
                    int length = arrayData.length();
                    // During load-more, an empty page marks the end of the list. On a first load
                    // or a refresh, an empty page is an error, and a non-empty page replaces mApps
                    // instead of being appended.
                    if (mLoadingMore) {
                        if (length == 0) {
                            mHandler.sendEmptyMessage(MSG_LOAD_MORE_END);
                            mLoading = false;
                            return;
                        }
                    } else {
                        if (length == 0) {
                            mHandler.sendEmptyMessage(MSG_ERROR);
                            mLoading = false;
                            return;
                        }
                        // mApps is cleared only after the page is known to be non-empty, so a
                        // refresh that returns no entries leaves the previous entries in mApps.
                        mApps.clear();
                    }

                    // Every entry needs all four keys. getString throws on a missing key, which
                    // jumps to the catch below, and entries of this page added before that point
                    // stay in mApps.
                    for (int i = 0; i < length; i++) {
                        AppInfo app = new AppInfo();
                        JSONObject appObject = (JSONObject) arrayData.get(i);
                        app.name = appObject.getString(KEY_APP_NAME);
                        app.iconUrl = appObject.getString(KEY_ICON_URL);
                        app.slogan = appObject.getString(KEY_SLOGAN);
                        app.url = appObject.getString(KEY_URL);
                        mApps.add(app);
                    }
                } catch (Exception e) {
                    // The error is reported as file:line of this frame together with the exception
                    // text.
                    StackTraceElement trace = new Throwable().getStackTrace()[0];
                    Analytics.reportError(trace.getFileName() + ":" + trace.getLineNumber(), e.toString());
                    if (mLoadingMore) {
                        mHandler.sendEmptyMessage(MSG_LOAD_MORE_END);
                    } else {
                        mHandler.sendEmptyMessage(MSG_ERROR);
                    }
                    mLoading = false;
                    return;
                }

                mHandler.sendEmptyMessage(MSG_SUCCESS);
                mLoading = false;
            } else {
                if (mLoadingMore) {
                    mHandler.sendEmptyMessage(MSG_LOAD_MORE_END);
                } else {
                    mHandler.sendEmptyMessage(MSG_ERROR);
                }
                mLoading = false;
            }
        }
    }

    /**
     * Bound to the main thread, where it was created in onCreate, and makes all view changes after
     * a load. MSG_LOAD_MORE_END and MSG_SUCCESS both close any pending refresh or load-more
     * indicator; only MSG_SUCCESS calls notifyDataSetChanged.
     */
    private class ResultHandler extends Handler {
        private Context mContext;

        ResultHandler(Context context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_LOAD_MORE_END:
                    mContainer.setVisibility(View.VISIBLE);
                    mWaitingView.setVisibility(View.GONE);
                    mErrorView.setVisibility(View.GONE);
                    if (mRefreshing) {
                        mRefreshing = false;
                        mListView.onRefreshComplete();
                        showToastShortMsgByIdStr("refresh_succ");
                    }
                    if (mLoadingMore) {
                        mLoadingMore = false;
                        mListView.onLoadMoreComplete();
                    }
                    int size = mApps.size();
                    // Load-more is switched off when the last page came back short or the list has
                    // reached 200 entries. For example, mStartIndex 10 with 17 apps gives 17 < 20,
                    // so no further page is offered.
                    if (size < (mStartIndex + PAGE_SIZE) || size >= 200) {
                        mListView.setLoadMoreEnabled(false);
                    }
                    break;
                // An error clears both mode flags and replaces the list with the error view, whose
                // retry button reloads from offset 0.
                case MSG_ERROR:
                    mRefreshing = false;
                    mLoadingMore = false;
                    mContainer.setVisibility(View.GONE);
                    mWaitingView.setVisibility(View.GONE);
                    mErrorView.setVisibility(View.VISIBLE);
                    mListView.onRefreshComplete();
                    mListView.onLoadMoreComplete();
                    break;
                case MSG_SUCCESS:
                    mContainer.setVisibility(View.VISIBLE);
                    mWaitingView.setVisibility(View.GONE);
                    mErrorView.setVisibility(View.GONE);

                    int val = mApps.size();
                    if (val < (mStartIndex + PAGE_SIZE) || val >= 200) {
                        mListView.setLoadMoreEnabled(false);
                    }
                    // The rows redraw from mApps only after this call; the size check above
                    // follows the same rule as in MSG_LOAD_MORE_END.
                    mAdapter.notifyDataSetChanged();
                    if (mRefreshing) {
                        mRefreshing = false;
                        mListView.onRefreshComplete();
                        showToastShortMsgByIdStr("refresh_succ");
                    }
                    if (mLoadingMore) {
                        mLoadingMore = false;
                        mListView.onLoadMoreComplete();
                    }
                    break;
                default:
                    DebugUtils.reportUnexpected();
                    break;
            }
        }
    }

    /**
     * Binds mApps to list rows. One ImageLoader, built on the application context, serves all
     * rows.
     */
    private class AppAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private ImageLoader mImageLoader;

        public AppAdapter(Context context) {
            mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mImageLoader = new ImageLoader(mContext.getApplicationContext());
        }

        @Override
        public int getCount() {
            return mApps.size();
        }

        /**
         * getItem returns the position itself, not the AppInfo; onItemClick reads mApps directly.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused only when its id is linear_row_item; a null view or any
            // other view is replaced by a freshly inflated row.
            if (convertView == null || convertView.getId() != resIdUtil.getViewId("linear_row_item")) {
                convertView = mInflater.inflate(resIdUtil.getLayoutId("row_listview_item"), null);
            }

            TextView textName = (TextView) convertView.findViewById(resIdUtil.getViewId("text_app_name"));
            ImageView imageIcon = (ImageView) convertView.findViewById(resIdUtil.getViewId("image_app_icon"));
            TextView textExp = (TextView) convertView.findViewById(resIdUtil.getViewId("text_app_explanation"));
            ImageView splitLine = (ImageView) convertView.findViewById(resIdUtil.getViewId("image_split_line"));
            AppInfo app = mApps.get(position);
            textName.setText(app.name);
            textExp.setText(app.slogan);

            // The split line is hidden only under the last row.
            if (position == mApps.size() - 1) {
                splitLine.setVisibility(View.GONE);
            } else {
                splitLine.setVisibility(View.VISIBLE);
            }

            // 加载图片
            mImageLoader.display(app.iconUrl, imageIcon, resIdUtil.getDrawableId("app_default"));
            return convertView;
        }
    }

    private LinearLayout mContainer;
    private ImageButton mCloseButton;
    private PullRefreshListView mListView;
    private LinearLayout mWaitingView;
    private LinearLayout mErrorView;
    private Button mRetryButton;

    private ResultHandler mHandler;
    private AppAdapter mAdapter;
    /**
     * Written in loadApps and in onProgressUpdate, both on the main thread; while it is set, new
     * load requests are ignored.
     */
    private volatile boolean mLoading;
    /**
     * mRefreshing and mLoadingMore record which kind of request is in flight. mLoadingMore decides
     * whether a reply replaces or extends mApps, and the handler clears each flag when its request
     * ends.
     */
    private boolean mRefreshing;
    private boolean mLoadingMore;

    private final String mLogTag = "kkdict_trade";

    private List<AppInfo> mApps = new LinkedList<AppInfo>();

    /**
     * Offset of the page being requested: reset to 0 by refresh and retry, and raised by PAGE_SIZE
     * on each load-more.
     */
    private int mStartIndex;

    /**
     * Message codes sent from LoadAppsTask to ResultHandler.
     */
    private static final int MSG_SUCCESS = 1;
    private static final int MSG_ERROR = 0;
    private static final int MSG_LOAD_MORE_END = 3;

    private static final int HTTP_OK = 200;
    private static final String APP_LIST_URL = "http://app.example/appRecommend/listkk.do?";
    private static final String PARAM_START_INDEX = "startIndex";
    private static final String PARAM_LIMIT = "limit";
    private static final String KEY_STATUS = "status";
    private static final String KEY_DATA = "data";
    private static final String KEY_APP_NAME = "appName";
    private static final String KEY_ICON_URL = "iconUrl";
    private static final String KEY_SLOGAN = "slogan";
    private static final String KEY_URL = "url";

    private static final int PAGE_SIZE = 10;

    /**
     * Back returns to MainActivity in the same way as the close button, instead of only finishing
     * this activity.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * One entry of the server's data array, filled from the appName, iconUrl, slogan and url keys.
     */
    public static class AppInfo {
        public String name;

        public String iconUrl;

        public String slogan;

        public String url;
    }
}
