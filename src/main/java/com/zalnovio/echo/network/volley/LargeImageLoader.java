package com.zalnovio.echo.network.volley;

import android.graphics.Bitmap;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.zalnovio.echo.Callback;
import com.zalnovio.echo.Cancelable;
import com.zalnovio.echo.Logger;
import com.zalnovio.echo.SafeHandler;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.network.IDownloadManager;

import java.io.File;

/**
 * Loads images through a file instead of memory: a missing image is downloaded to a file by the
 * IDownloadManager, put into the cache as that file and then decoded from the cache at the asked
 * size. Like Volley, get first answers at once with no bitmap; the bitmap, or the error, follows
 * on the main thread.
 */
public class LargeImageLoader extends ImageLoader {

    /**
     * A cache that takes downloaded files and decodes its bitmaps off the calling thread.
     */
    public interface AsyncImageCache {
        /**
         * Answers with null when the image is not cached or cannot be decoded. 0 for a size means
         * no limit.
         */
        void getBitmap(String url, int width, int height, Callback<Bitmap> callback);

        void putBitmap(String url, File file);
    }

    private final AsyncImageCache cache;

    public LargeImageLoader(AsyncImageCache cache) {
        // No request queue and no memory cache: get below does the whole work.
        super(null, null);
        this.cache = cache;
    }

    /**
     * One get call; cancelRequest on any of its containers stops it.
     */
    class Job implements Cancelable {
        volatile boolean canceled;
        volatile Cancelable download;

        @Override
        public void cancel() {
            canceled = true;
            Cancelable d = download;
            if (d != null) {
                d.cancel();
            }
        }
    }

    class LargeImageContainer extends ImageContainer {
        final Job job;

        LargeImageContainer(Bitmap bitmap, String url, ImageListener listener, Job job) {
            super(bitmap, url, url, listener);
            this.job = job;
        }

        @Override
        public void cancelRequest() {
            job.cancel();
        }
    }

    @Override
    public ImageContainer get(final String url, final ImageListener listener, final int maxWidth, final int maxHeight) {
        final Job job = new Job();
        ImageContainer container = new LargeImageContainer(null, url, listener, job);
        listener.onResponse(container, true);

        cache.getBitmap(url, maxWidth, maxHeight, new Callback<Bitmap>() {
            @Override
            public void callback(Bitmap bitmap) {
                if (bitmap != null) {
                    deliver(job, url, listener, bitmap, null);
                } else if (!job.canceled) {
                    download(job, url, listener, maxWidth, maxHeight);
                }
            }

            @Override
            public void error(Throwable e) {
                deliver(job, url, listener, null, new VolleyError(e));
            }
        });
        return container;
    }

    void download(final Job job, final String url, final ImageListener listener, final int maxWidth, final int maxHeight) {
        Logger.d("[IMAGE]downloading %s", url);
        IDownloadManager.FileRequestInfo info = new IDownloadManager.FileRequestInfo(
                IDownloadManager.CacheModes.NO_CACHE, IDownloadManager.CACHE_DONT_CACHE, "images");
        job.download = ServiceLocator.getService(IDownloadManager.class).downloadFileAsync(url, info,
                new IDownloadManager.IDownloadListener<File>() {
                    @Override
                    public boolean downloadComplete(IDownloadManager.DownloadResult<File> download) {
                        cache.putBitmap(url, download.result);
                        cache.getBitmap(url, maxWidth, maxHeight, new Callback<Bitmap>() {
                            @Override
                            public void callback(Bitmap bitmap) {
                                deliver(job, url, listener, bitmap,
                                        bitmap == null ? new VolleyError("Not an image: " + url) : null);
                            }

                            @Override
                            public void error(Throwable e) {
                                deliver(job, url, listener, null, new VolleyError(e));
                            }
                        });
                        // The cache holds its own copy, so the downloaded file is not kept.
                        return false;
                    }

                    @Override
                    public void downloadError(IDownloadManager.UrlDownloadInfo<File> download, Exception ex) {
                        deliver(job, url, listener, null, new VolleyError(ex));
                    }
                });
    }

    void deliver(final Job job, final String url, final ImageListener listener, final Bitmap bitmap, final VolleyError error) {
        SafeHandler.post(new Runnable() {
            @Override
            public void run() {
                if (job.canceled) {
                    return;
                }
                if (error != null) {
                    listener.onErrorResponse(error);
                } else {
                    listener.onResponse(new LargeImageContainer(bitmap, url, listener, job), false);
                }
            }
        });
    }
}
