package com.zalnovio.echo.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Turns a loaded bitmap into the drawable that is shown for it.
 */
public class ImageProcessors
{
    public interface BitmapProcessor
    {
        /**
         * Gets the bitmap even when it is null and decides the drawable alone.
         */
        Drawable process(Bitmap bitmap);
    }

    /**
     * Crops the bitmap to the largest centred circle; a null bitmap gives null.
     */
    public static final BitmapProcessor CIRCLE_BITMAP_PROCESSOR = new BitmapProcessor()
    {
        @Override
        public Drawable process(Bitmap bitmap)
        {
            if (bitmap == null)
            {
                return null;
            }
            int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
            shader.setLocalMatrix(matrix);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(shader);
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
            return new BitmapDrawable(Resources.getSystem(), output);
        }
    };
}
