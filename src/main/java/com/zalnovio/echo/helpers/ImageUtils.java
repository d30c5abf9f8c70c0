package com.zalnovio.echo.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;

import com.zalnovio.echo.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Bitmap decoding and the media store. A width or height of 0 sets no limit on that side; with
 * limits the image is decoded at the largest power-of-two reduction that still covers them.
 */
public class ImageUtils {

	/**
	 * Decodes the base64 part of a data URL; a leading "," (as in ";base64,AAA") is skipped.
	 */
	public static Bitmap extractBitmap(String base64, int width, int height) {
		String data = base64.startsWith(",") ? base64.substring(1) : base64;
		byte[] bytes = Base64.decode(data, Base64.DEFAULT);
		return getBitmap(new ByteArrayInputStream(bytes), width, height);
	}

	/**
	 * A stream that cannot be reset is decoded at full size.
	 */
	public static Bitmap getBitmap(InputStream input, int width, int height) {
		if ((width == 0 && height == 0) || !input.markSupported()) {
			return BitmapFactory.decodeStream(input);
		}
		try {
			input.mark(Integer.MAX_VALUE);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(input, null, options);
			input.reset();

			options.inJustDecodeBounds = false;
			options.inSampleSize = getSampleSize(options.outWidth, options.outHeight, width, height);
			return BitmapFactory.decodeStream(input, null, options);
		} catch (IOException e) {
			Logger.e(e);
			return null;
		}
	}

	/**
	 * For a 2000x1000 image and a 300x0 limit this gives 4 (500x250).
	 */
	static int getSampleSize(int actualWidth, int actualHeight, int width, int height) {
		int sample = 1;
		while ((width == 0 || actualWidth / (sample * 2) >= width)
				&& (height == 0 || actualHeight / (sample * 2) >= height)) {
			sample *= 2;
		}
		return sample;
	}

	/**
	 * Adds an image file to the device's picture collection so gallery apps list it.
	 */
	public static Uri addToImageAlbum(Context context, String title, String path, String description) throws IOException {
		ContentValues values = new ContentValues();
		String mimeType = URLConnection.guessContentTypeFromName(path);
		values.put(MediaStore.Images.Media.TITLE, title);
		values.put(MediaStore.Images.Media.DESCRIPTION, description);
		values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(MediaStore.Images.Media.MIME_TYPE, mimeType != null ? mimeType : "image/jpeg");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			values.put(MediaStore.Images.Media.DATA, path);
			return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		// From API 29 the media store keeps its own copy of the file.
		values.put(MediaStore.Images.Media.DISPLAY_NAME, new File(path).getName());
		Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if (uri != null) {
			InputStream in = new FileInputStream(path);
			OutputStream out = context.getContentResolver().openOutputStream(uri);
			try {
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				in.close();
				out.close();
			}
		}
		return uri;
	}
}
