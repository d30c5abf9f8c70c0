/*
 * Builds, once per process, one BitmapFileLruCache shared by a Volley ImageLoader and a
 * LargeImageLoader, and exposes both loaders plus a direct cache lookup. Given a progress View, a
 * wrapper loader shows the view when a load starts and hides it on a bitmap or an error,
 * delegating the fetch to one of the shared loaders.
 */
package com.zalnovio.echo.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageCache;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.Volley;
import com.zalnovio.echo.IContextProvider;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.device.IDeviceInfo;
import com.zalnovio.echo.network.volley.LargeImageLoader;

/**
 * An image loading helper which is backed by a file-based lru cache, encapsulating an internal call to Volley.
 */
public class ImageLoaderHelper {
    private static final RequestQueue mRequestQueue;
    private static final ImageLoader mImageLoader;
    /**
     * Both loaders share this cache, so a bitmap stored through either one is found by
     * getCachedBitmap.
     */
    private static final BitmapFileLruCache imageCache;
    private static final ImageLoader asyncImageLoader;

    public static ImageCache getImageCache() { return imageCache; }
    
    private static String getCacheKey(String url, int maxWidth, int maxHeight) {
        return new StringBuilder(url.length() + 12).append("#W").append(maxWidth)
                .append("#H").append(maxHeight).append(url).toString();
    }
    
    /**
     * A null url yields null; width and height must match those of the loading request to hit its
     * entry.
     */
    public static Bitmap getCachedBitmap(String url, int maxWidth, int maxHeight){	
    	return url == null ? null : imageCache.getBitmap(ImageLoaderHelper.getCacheKey(url, maxWidth, maxHeight));
    }
    
    static{
    	// Runs on first use of the class, so IContextProvider must already be resolvable through
    	// ServiceLocator at that point.
    	Context context = ServiceLocator.getService(IContextProvider.class).getContext();
        imageCache = new BitmapFileLruCache(context);
        mRequestQueue = Volley.newRequestQueue(context);
        mImageLoader = new ImageLoader(mRequestQueue, imageCache);
        asyncImageLoader = new LargeImageLoader(imageCache);
    }
    
    /**
     * Gets an instance of the image loader.(Main memory file lru cache)
     * @return
     */
    public static final ImageLoader getImageLoader(){
    	return mImageLoader;
    }
    
    /**
     * Gets an image loader that handles large images. (File lru cache)
     * @return
     */
    public static ImageLoader getAsyncImageLoader(){
    	return asyncImageLoader;
    }
    
    /**
     * A null progress view returns the shared loader itself; otherwise each call builds a new
     * wrapper around it.
     */
    public static ImageLoader getProgressImageLoader(View progress) {
        return (progress == null) ? getImageLoader() : new ProgressLoaderHelper(getImageLoader(), progress);
    }
    
    public static ImageLoader getProgressAsyncImageLoader(View progress) {
        return (progress == null) ? getAsyncImageLoader() : new ProgressLoaderHelper(getAsyncImageLoader(), progress);
    }

	static class ProgressLoaderHelper extends ImageLoader {
	    final ImageLoader imageLoader;
		final View progress;
		public ProgressLoaderHelper(ImageLoader imageLoader, View progress) {
	        // The base gets no queue or cache; get is overridden to delegate to the wrapped
	        // loader.
	        super(null, null);
			this.progress = progress;
			this.imageLoader = imageLoader;
		}
		
	    void showLoading() {
	        progress.post(new Runnable() {
				@Override
				public void run() {
					progress.setVisibility(View.VISIBLE);
				}
			});
	    }
	    
		final void hideLoading() {
	        progress.post(new Runnable() {
				@Override
				public void run() {
					progress.setVisibility(View.GONE);
				}
			});
	    }

		@Override
		public ImageContainer get(String url, final ImageListener listener,
				int maxWidth, int maxHeight) {
	        ImageListener progressListener = new ImageListener() {
				
				@Override
				public void onResponse(ImageContainer response, boolean isImmediate) {
					// Volley can report first with a null bitmap while the request is still
					// pending, so the view stays visible until a real bitmap arrives.
					if(response.getBitmap() != null)
						hideLoading();
					listener.onResponse(response, isImmediate);
				}
				
				@Override
				public void onErrorResponse(VolleyError error) {
					hideLoading();
					listener.onErrorResponse(error);
				}
			};
            IDeviceInfo device = ServiceLocator.getService(IDeviceInfo.class);
            
            // Posted before delegating, so a synchronous cache-hit response posts its hide
            // afterwards and the view ends up hidden.
            showLoading();
            // delegate to the wrapped loader instead of super
            return imageLoader.get(url, progressListener, maxWidth, maxHeight);
		}
	}
}
