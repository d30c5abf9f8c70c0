/*
 * A Drawable that shows a placeholder until Volley's ImageLoader delivers an image, then draws
 * that image instead. The download starts from an explicit download() call or from draw while no
 * bitmap has arrived yet. The bitmap goes through an optional BitmapProcessor or is wrapped in a
 * BitmapDrawable. Alpha, dither, color filter, state, visibility and bounds are held here.
 * copyState pushes them onto whichever inner drawable is current. On error, an optional factory
 * supplies a replacement drawable.
 */
package com.zalnovio.echo.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.zalnovio.echo.Logger;
import com.zalnovio.echo.SafeHandler;
import com.zalnovio.echo.network.ImageLoaderHelper;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

public class DownloadDrawable extends Drawable implements ImageLoader.ImageListener
{
    private final String url;
    private boolean isError;
    private int mAlpha = 0xFF;
    private ColorFilter colorFilter;
    private Drawable loading;
    private final int mWidth;
    private final int mHeight;
    private boolean mDither;
    private Drawable result;
    private Resources resources;
    private ImageProcessors.BitmapProcessor bitmapProcessor;
    /**
     * Set only when a non-null bitmap arrives; draw checks it to decide whether to request again.
     */
    boolean hasDownloaded = false;
    /**
     * Held weakly, so this drawable does not keep the callback alive. If nothing else refers to
     * it, it may be collected and never run.
     */
    private WeakReference<Runnable> callback;
    private Callable<Drawable> errorImageFactory;

    public ImageProcessors.BitmapProcessor getBitmapProcessor(){
        return bitmapProcessor;
    }

    public DownloadDrawable setBitmapProcessor(ImageProcessors.BitmapProcessor processor){
        bitmapProcessor = processor;
        return this;
    }

    /**
     * A processor takes precedence. Without one, a null bitmap yields null and the placeholder
     * stays in use.
     */
    protected Drawable process(Bitmap bitmap){
        return bitmapProcessor != null ? bitmapProcessor.process(bitmap) :
                bitmap == null ? null : new BitmapDrawable(resources, bitmap);
    }

    public Callable<Drawable> getErrorImageFactory() {
        return errorImageFactory;
    }

    public DownloadDrawable setErrorImageFactory(Callable<Drawable> errorImageFactory) {
        this.errorImageFactory = errorImageFactory;
        return this;
    }

    public boolean isComplete(){
        return result != null;
    }

    public boolean isStateful(){
        return true;
    }

    /**
     * Returns the downloaded or error drawable, else the placeholder, else Drawable's own result.
     */
    public Drawable getCurrent(){
        Drawable dr = getResult();
        return dr == null ? super.getCurrent() : dr;
    }

    public DownloadDrawable setCallback(Runnable callback) {
        this.callback = new WeakReference<Runnable>(callback);
        return this;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // Copying bounds makes the inner drawable paint into the same rectangle as this one.
        copyState(getResult());
    }

    public void setDither(boolean dither)
    {
        super.setDither(dither);
        mDither = dither;

        copyState(getResult());
    }

    @Override
    public int getIntrinsicWidth()
    {
        // A positive requested width wins. 0, as from the three-argument constructor, defers to
        // the current inner drawable, else to Drawable's default of -1.
        if (mWidth > 0)
        {
            return mWidth;
        }
        else
        {
            Drawable result = getResult();
            return result != null ? result.getIntrinsicWidth() : super.getIntrinsicWidth();
        }
    }

    @Override
    public int getIntrinsicHeight()
    {
        if (mHeight > 0)
        {
            return mHeight;
        }
        else
        {
            Drawable result = getResult();
            return result != null ? result.getIntrinsicHeight() : super.getIntrinsicHeight();
        }
    }

    /**
     * Runs after every setter and whenever the result changes, because a newly chosen drawable
     * would otherwise draw with its own defaults.
     */
    void copyState(Drawable result)
    {
        if (result != null)
        {
            result.setVisible(isVisible(), true);
            result.setAlpha(mAlpha);
            result.setDither(mDither);
            result.setColorFilter(colorFilter);
            result.setState(getState());
            result.setBounds(getBounds());
        }
    }

    public DownloadDrawable download()
    {
        if (!TextUtils.isEmpty(url)) {
            // A null or empty url never requests anything, so the placeholder stays.
            ImageLoaderHelper.getImageLoader().get(url, this, mWidth, mHeight);
        }
        return this;
    }

    public DownloadDrawable(Resources resources, String url, int width, int height, Drawable loading)
    {
        this.url = url;
        this.resources = resources;
        this.mWidth = width;
        this.mHeight = height;
        this.loading = loading;
    }

    public DownloadDrawable(Resources resources, String url, Drawable loading)
    {
        this(resources, url, 0, 0, loading);
    }

    private Drawable getInternal(){
        return result;
    }

    private Drawable getResult()
    {
        Drawable dr = getInternal();
        return dr == null ? loading : dr;
    }

    @Override
    public synchronized void draw(Canvas canvas)
    {
        // Until a bitmap arrives, each draw calls download again, including after an error
        // response.
        if (!hasDownloaded) {
            download();
        }

        Drawable result = getResult();
        if(result != null) result.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha)
    {
        mAlpha = alpha;
        copyState(getResult());
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
        this.colorFilter = cf;
        copyState(getResult());
    }

    public int getOpacity()
    {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate)
    {

        // Responses with a null bitmap are ignored and leave the placeholder. Volley sends one
        // immediately when the image is not cached and calls again when it loads.
        if (response.getBitmap() != null) {
            hasDownloaded = true;
            result = process(response.getBitmap());
            copyState(result);
            invalidateSelf();

            // The callback runs only after the new image is in place and invalidated.
            if (callback != null) {
                Runnable r = callback.get();
                if (r != null) {
                    r.run();
                }
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        Logger.w(error);
        isError = true;

        // Without a factory, result stays null and the placeholder keeps showing.
        if (errorImageFactory != null) {
            try {
                result = errorImageFactory.call();
                copyState(result);
                // Invalidation is posted through SafeHandler here, while onResponse invalidates
                // directly.
                SafeHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        invalidateSelf();
                    }
                });
            } catch (Exception e) {
                Logger.e(e);
            }
        }
    }
}
