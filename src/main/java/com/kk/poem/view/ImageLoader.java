package com.kk.poem.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.kk.poem.analytics.Analytics;
import com.kk.poem.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads URL images into ImageViews from a memory cache, a file cache (on the sdcard when mounted)
 * or a download on a fixed thread pool. pendingViews holds each view's latest URL, so late results
 * for reused views are dropped.
 */
public class ImageLoader {
    private static final int THREAD_COUNT = 8;

    private static final int STATE_LOADING = 1;

    private static final int STATE_LOADED = 0;

    /**
     * Downsampling continues while both sides, times 0.8, stay at or above this value.
     */
    private static final int MAX_DECODE_SIZE = 1920;

    private ExecutorService executor;
    private MemoryCache memoryCache = new MemoryCache();

    private FileCache fileCache;

    /**
     * Weak keys let views that are no longer referenced drop out. The map is read by worker
     * threads and the UI thread.
     */
    private Map<ImageView, CacheEntry> pendingViews = Collections
            .synchronizedMap(new WeakHashMap<ImageView, CacheEntry>());

    private Context context;

    private int placeholderResId;

    public ImageLoader(Context context) {
        this.context = context;
        initThreads(THREAD_COUNT);
    }

    public ImageLoader(Context context, int threadCount) {
        this.context = context;
        initThreads(threadCount);
    }

    /**
     * Display the image.
     * 
     * @param url
     *            The image url to load.
     * @param view
     *            The ImageView
     * @param placeholderResId
     *            The resource to display as default image when loading image.
     */
    public void display(String url, ImageView view, int placeholderResId) {

        // One placeholder is shared by all calls, so the latest call's value wins. -1 means no
        // placeholder.
        this.placeholderResId = placeholderResId;

        Bitmap bitmap = this.memoryCache.get(url);

        if (bitmap == null) {

            boolean isLoading = false;

            // Look if there is an entry that contains the url
            // and is loading. Iterating the synchronized map needs its lock.
            synchronized (pendingViews) {
                for (Map.Entry<ImageView, CacheEntry> entry : pendingViews
                        .entrySet()) {
                    CacheEntry centry = entry.getValue();
                    if (centry.url.equals(url) && centry.state == STATE_LOADING) {
                        isLoading = true;
                        break;
                    }

                }
            }

            if (this.placeholderResId != -1) {
                view.setImageResource(this.placeholderResId);
                view.setBackgroundDrawable(null);
            }

            // Recorded even when another view is already loading this URL. That load's display
            // task fills every loading entry for the URL, this one included.
            CacheEntry entry = new CacheEntry(url, STATE_LOADING);
            pendingViews.put(view, entry);

            // Only submit a task if the image is not in loading state.
            if (!isLoading) {
                submitTask(url, view);
            }

        } else {
            // Marked loaded so a display task still running for this URL leaves the view alone.
            CacheEntry entry = new CacheEntry(url, STATE_LOADED);
            pendingViews.put(view, entry);
            view.setImageBitmap(bitmap);
            view.setBackgroundDrawable(null);
        }
    }

    /**
     * Determine if the session is stale.
     * 
     * @param url
     *            The url for checking cache record.
     * @param view
     *            The ImageView displaying loading picture.
     * @return true if the session is stale, otherwise false
     */
    boolean isStale(String url, ImageView view) {
        // If there is cache entry exists but the url no more match
        // than what the entry record, then the session is stale.
        // We need to cancel the task.
        CacheEntry entry = pendingViews.get(view);
        // The view still wants this URL, so the load goes on.
        if (entry != null && entry.url != null && entry.url.equals(url)) {
            return false;
        }

        // Likewise, if there is an entry with url and loading state,
        // but it is not related to this session.
        synchronized (pendingViews) {
            for (Map.Entry<ImageView, CacheEntry> mapEntry : pendingViews.entrySet()) {
                // Some other view is still waiting for this URL, so the result is still useful.
                CacheEntry centry = mapEntry.getValue();
                if (centry.url.equals(url) && centry.state == STATE_LOADING) {
                    return false;
                }
            }
        }

        return true;
    }

    public void clearMemoryCache() {
        memoryCache.clear();
    }

    private void initThreads(int threadCount) {
        // The file cache is on the sdcard when one is mounted at construction time, else in the
        // app's internal cache directory.
        this.fileCache = new FileCache(FileUtil.isSdcardAvailable() ? context.getExternalCacheDir()
                : context.getCacheDir(), "image");

        executor = Executors.newFixedThreadPool(threadCount);
    }

    private void submitTask(String url, ImageView view) {
        ImageLoadTask task = new ImageLoadTask(url, view);
        executor.submit(task);
    }

    /**
     * This cache records the last requested ImageView with
     * the url and its state for displaying the image.
     */
    private class CacheEntry {
        public String url;
        public int state;

        public CacheEntry(String url, int state) {
            this.url = url;
            this.state = state;
        }
    }

    /**
     * The actual task for loading the image and display it on the UI.
     */
    class ImageLoadTask implements Runnable {
        private String url;
        private ImageView view;

        ImageLoadTask(String url, ImageView view) {
            this.url = url;
            this.view = view;
        }

        @Override
        public void run() {

            // Checked before loading so a view that moved on before the task started costs no
            // download.
            if (isStale(url, view)) {
                return;
            }

            Bitmap bitmap = loadBitmap(url);

            // Store the bitmap object into memory cache
            memoryCache.put(url, bitmap);

            // There may be more than one views in memory requesting the image
            // so we need to check if there is any view match the url.
            if (isStale(url, view)) {
                return;
            }

            // Run the display task over the UI thread.
            BitmapDisplayTask task = new BitmapDisplayTask(bitmap, url);
            // The view's context is cast to Activity, so target views must belong to an Activity.
            Activity a = (Activity) view.getContext();
            a.runOnUiThread(task);
        }
    }

    /**
     * For displaying the bitmap on the UI thread.
     */
    class BitmapDisplayTask implements Runnable {
        private Bitmap bitmap;
        private String url;

        public BitmapDisplayTask(Bitmap bitmap, String url) {
            this.bitmap = bitmap;
            this.url = url;
        }

        @Override
        public void run() {
            synchronized (pendingViews) {
                for (Map.Entry<ImageView, CacheEntry> entry : pendingViews
                        .entrySet()) {
                    ImageView currentView = entry.getKey();
                    if (isStale(url, currentView)) {
                        continue;
                    }

                    CacheEntry centry = entry.getValue();
                    // Only loading entries for this URL change, and each flips to loaded, so every
                    // view is set once. A failed load leaves the placeholder in place, and the next
                    // display of the URL loads it again.
                    if (centry.url.equals(url) && centry.state == STATE_LOADING) {
                        centry.state = STATE_LOADED;
                        if (bitmap != null) {
                            currentView.setImageBitmap(bitmap);
                            currentView.setBackgroundDrawable(null);
                        }
                    }
                }
            }
        }
    }

    /* Decode the target file into android bitmap */
    private Bitmap loadBitmap(String url) {
        // Downloads go to this temp file. It counts as cached only after it decodes, through
        // markCached.
        File f = fileCache.getTempFile(url);

        Bitmap bitmap = null;

        // Is there a cached file on sdcard ?
        File cached = fileCache.getCachedFile(url);
        // A cached file that fails to decode is deleted and fetched again.
        if (cached.exists()) {
            // Read from the cached file and decode it.
            bitmap = decodeSampled(cached);
            if (bitmap != null) {
                return bitmap;
            }
            cached.delete();// the file is crappy
        }

        // Download the file to the cache directory.
        try {
            URL imageUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) imageUrl
                    .openConnection();
            // 30 s limits each for connecting and for reading.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            InputStream is = connection.getInputStream();
            try {
                OutputStream os = new FileOutputStream(f);
                try {
                    FileUtil.copy(is, os);
                } finally {
                    os.close();
                }
            } finally {
                is.close();
                connection.disconnect();
            }

            bitmap = decodeSampled(f);

            if (bitmap != null) {
                fileCache.markCached(url);
            } else {
                f.delete();
            }

        } catch (Throwable ex) {
            // Reports the file and line of this catch from a new stack trace, not where the error
            // was thrown.
            StackTraceElement[] trace = new Throwable().getStackTrace();
            Analytics.reportError(trace[0].getFileName()
                    + ":" + trace[0].getLineNumber(), ex.toString());
            // Dropping cached bitmaps frees memory after an out-of-memory failure.
            if (ex instanceof OutOfMemoryError) {
                memoryCache.clear();
            }
            bitmap = null;
        }

        return bitmap;
    }

    /* Decode image file into android bitmap. */
    private Bitmap decodeSampled(File file) {

        Bitmap result = null;

        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only the dimensions, without allocating pixels.
            opts.inJustDecodeBounds = true;
            InputStream in = new FileInputStream(file);
            try {
                BitmapFactory.decodeStream(in, null, opts);
            } finally {
                in.close();
            }
            float scale = 1;
            int width = opts.outWidth;
            int height = opts.outHeight;

            // Example: 4000x3000 shrinks to 3200x2400, then 2560x1920, and stops there because
            // 1920 * 0.8 is under 1920; its scale 1.5625 rounds to a sample size of 2. A file that
            // isn't an image reports -1 sizes and exits at once.
            while (true) {
                if (width * 0.8f < MAX_DECODE_SIZE
                        || height * 0.8f < MAX_DECODE_SIZE) {
                    break;
                }
                width *= 0.8f;
                height *= 0.8f;
                scale /= 0.8f;
            }

            opts = new BitmapFactory.Options();
            opts.inSampleSize = Math.round(scale);
            in = new FileInputStream(file);
            try {
                result = BitmapFactory.decodeStream(in, null, opts);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException ex) {
            StackTraceElement[] trace = new Throwable().getStackTrace();
            Analytics.reportError(trace[0].getFileName()
                    + ":" + trace[0].getLineNumber(), ex.toString());
        } catch (OutOfMemoryError ex) {
            StackTraceElement[] trace = new Throwable().getStackTrace();
            Analytics.reportError(trace[0].getFileName()
                    + ":" + trace[0].getLineNumber(), ex.toString());
        } catch (Exception ex) {
            StackTraceElement[] trace = new Throwable().getStackTrace();
            Analytics.reportError(trace[0].getFileName()
                    + ":" + trace[0].getLineNumber(), ex.toString());
        }
        // null on any failure. Each failure is reported first.
        return result;
    }

}
