/*
 * Keeps its own url and loader and runs loadImage from two places: setImageUrl calls it outside
 * layout, and onLayout calls it inside layout once sizes are known. From the size, the url and the
 * current request in mImageContainer, loadImage decides whether to wait, clear, keep or replace
 * the request. Results reach the view through the listener, which defers immediate answers given
 * during layout. Detaching cancels the request so that a later layout asks again.
 */
package com.zalnovio.echo.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.zalnovio.echo.Logger;

/**
 * A NetworkImageView that loads through ImageLoader.get(url, listener, width, height), so wrapping
 * loaders see every request, and shows the loaded bitmap through an optional BitmapProcessor.
 * The image is requested once the view has a size; while it loads the default image (if any) is
 * shown, and once it is shown the default background (if any) replaces the view's background.
 */
public class ProcessImageView extends NetworkImageView
{
    /**
     * Kept here because setImageUrl does not pass them on to NetworkImageView.
     */
    private String mUrl;
    private ImageLoader mImageLoader;
    /**
     * The last request made; its url lets loadImage skip a repeat request for the same url.
     */
    private ImageLoader.ImageContainer mImageContainer;
    /**
     * 0 means no default image.
     */
    private int mDefaultImageId;
    private Drawable mDefaultBGImage;
    private ImageProcessors.BitmapProcessor mBitmapProcessor;

    public ProcessImageView(Context context)
    {
        super(context);
    }

    public ProcessImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ProcessImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setDefaultBGImage(Drawable drawable)
    {
        mDefaultBGImage = drawable;
    }

    public void setBitmapProcessor(ImageProcessors.BitmapProcessor processor)
    {
        mBitmapProcessor = processor;
    }

    @Override
    public void setDefaultImageResId(int defaultImage)
    {
        super.setDefaultImageResId(defaultImage);
        // Kept locally as well, since loadImage and the listener read it.
        mDefaultImageId = defaultImage;
    }

    /**
     * A null or empty url cancels any pending load and shows the default image.
     */
    @Override
    public void setImageUrl(String url, ImageLoader imageLoader)
    {
        mUrl = url;
        mImageLoader = imageLoader;
        loadImage(false);
    }

    void loadImage(final boolean isInLayout)
    {
        int width = getWidth();
        int height = getHeight();
        ViewGroup.LayoutParams params = getLayoutParams();
        // A wrap_content side is requested with size 0.
        boolean wrapWidth = params != null && params.width == ViewGroup.LayoutParams.WRAP_CONTENT;
        boolean wrapHeight = params != null && params.height == ViewGroup.LayoutParams.WRAP_CONTENT;

        // Not measured yet: onLayout calls again.
        if (width == 0 && height == 0 && !(wrapWidth && wrapHeight))
        {
            // For example, a 0x0 view with wrap_content width but match_parent height waits here,
            // while one with both sides wrap_content loads at once.
            return;
        }

        if (TextUtils.isEmpty(mUrl))
        {
            cancel();
            setDefaultImageOrNull();
            return;
        }

        if (mImageContainer != null && mImageContainer.getRequestUrl() != null)
        {
            // The same url is already requested or shown, so repeated layouts do not reload it.
            if (mImageContainer.getRequestUrl().equals(mUrl))
            {
                return;
            }
            // With a different url the old request is dropped, and the default image shows until
            // the new one answers.
            cancel();
            setDefaultImageOrNull();
        }

        mImageContainer = mImageLoader.get(mUrl, new ImageLoader.ImageListener()
        {
            @Override
            public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate)
            {
                // Views must not be changed inside a layout pass.
                if (isImmediate && isInLayout)
                {
                    // Runs this method again from the view's message queue with isImmediate false,
                    // after the layout pass.
                    post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onResponse(response, false);
                        }
                    });
                    return;
                }

                // A response without a bitmap, such as the immediate first answer of
                // LargeImageLoader, shows the default image when one is set and otherwise leaves
                // the view unchanged.
                if (response.getBitmap() != null)
                {
                    setProcessedBitmap(response.getBitmap());
                }
                else if (mDefaultImageId != 0)
                {
                    setImageResource(mDefaultImageId);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Errors are only logged; the view keeps what it already shows.
                Logger.w(error);
            }
        }, wrapWidth ? 0 : width, wrapHeight ? 0 : height);
    }

    void setProcessedBitmap(Bitmap bitmap)
    {
        // A processor that returns null leaves the view with no image.
        Drawable drawable = mBitmapProcessor != null ? mBitmapProcessor.process(bitmap)
                : new BitmapDrawable(getResources(), bitmap);
        setImageDrawable(drawable);
        if (mDefaultBGImage != null)
        {
            setBackground(mDefaultBGImage);
        }
    }

    private void cancel()
    {
        if (mImageContainer != null)
        {
            mImageContainer.cancelRequest();
            // Cleared so the next loadImage makes a fresh request, even for the same url.
            mImageContainer = null;
        }
    }

    private void setDefaultImageOrNull()
    {
        if (mDefaultImageId != 0)
        {
            setImageResource(mDefaultImageId);
        }
        else
        {
            setImageBitmap(null);
        }
    }

    /**
     * Replaces NetworkImageView's layout hook, which would load its own (unset) url.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        loadImage(true);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        if (mImageContainer != null)
        {
            cancel();
            setImageBitmap(null);
        }
        super.onDetachedFromWindow();
    }
}
