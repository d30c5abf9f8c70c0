/*
 * Two-level image cache for Volley: an in-memory BitmapLruCache in front of a DiskLruCache of up
 * to 100 MB in the app cache directory. Disk entries are keyed by the MD5 hex of the URL from its
 * first "http" on, and memory entries by the raw URL. Reads try memory, then disk, and put decoded
 * disk hits into memory; a disk miss still decodes an inline base64 data URL. Asynchronous reads
 * and bitmap writes run on the worker, while file writes and the synchronous read run on the
 * caller's thread.
 */
package com.zalnovio.echo.network;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;
import com.jakewharton.disklrucache.DiskLruCache;
import com.zalnovio.echo.Callback;
import com.zalnovio.echo.Logger;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.device.IDeviceInfo;
import com.zalnovio.echo.helpers.ImageUtils;
import com.zalnovio.echo.logging.LogHelper;
import com.zalnovio.echo.network.volley.LargeImageLoader;
import com.zalnovio.echo.threading.Worker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BitmapFileLruCache implements ImageLoader.ImageCache, LargeImageLoader.AsyncImageCache {
	private static final int IO_BUFFER_SIZE = 4 * 1024;
	final Worker worker;

	/**
	 * Group 1 is everything after the word base64; it goes to ImageUtils.extractBitmap.
	 */
	static final Pattern BASE64_IMAGE = Pattern.compile("data:image/.*;base64(.*)", Pattern.CASE_INSENSITIVE);

	DiskLruCache cache;
	final BitmapLruCache fastCache;

	public BitmapFileLruCache(final Context context) {
		worker = new Worker("BitmapFileLruCache");
		fastCache = new BitmapLruCache();
		File file = new File(context.getCacheDir(), getClass().getName());
		try {
			// The app version serves as the cache version, so DiskLruCache discards entries after
			// an update; there is one value per entry and at most 104,857,600 bytes. If opening
			// fails, the error is only logged and cache stays null.
			cache = DiskLruCache.open(
					file
					, ServiceLocator.getService(IDeviceInfo.class).getAppVersion()
					, 1
					, 100 * 1024 * 1024
			);
		} catch (IOException e) {
			Logger.e(e);
		}
	}

	/**
	 * Copies in 4 KB chunks until read returns -1; neither stream is closed.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[IO_BUFFER_SIZE];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

	/**
	 * Buffers the whole stream in memory; on an IOException it logs and returns whatever was read
	 * so far.
	 */
	public static InputStream copyStream(InputStream inputStream) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			copyStream(inputStream, buffer);
			buffer.flush();
		} catch (IOException e) {
			Logger.e("ImageUtils",e);
		}
		byte[] bytes = buffer.toByteArray();
		return new ByteArrayInputStream(bytes);
	}

	public static String toHex(byte[] bytes) {
		BigInteger bi = new BigInteger(1, bytes);
		// Pads to two hex digits per byte so leading zero bytes are kept; a 16-byte MD5 digest
		// gives 32 characters. Lower case, as DiskLruCache keys must be.
		return String.format("%0" + (bytes.length << 1) + "x", bi);
	}

	/**
	 * Hex of a MD5 hash of input
	 */
	public static String MD5Hex(String input) {
		// If MD5 is unavailable the input comes back unchanged; getBytes uses the platform default
		// charset.
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(input.getBytes());
			input = toHex(digest);
		} catch (NoSuchAlgorithmException e) {
			LogHelper.e(1, e);
		}
		return input;
	}

	@Override
	public Bitmap getBitmap(String url) {
		Bitmap bitmap = fastCache.getBitmap(url);
		if (bitmap != null) {
			Logger.d("[IMAGE]Got %s from fast cache", url);
			return bitmap;
		}
		// The disk lookup runs on the caller's thread, with 0 passed for both width and height.
		return getBitmapInternal(url,0,0);
	}

	/**
	 * Returns null on a miss in both disk and data URL, on undecodable data, or on any Throwable,
	 * which is logged. Only value index 0 exists, since the cache holds one value per entry.
	 */
	public Bitmap getBitmapInternal(String url, int width, int height) {
		InputStream input = null;
		String key = null;
		try {
			key = fixUrl(url);
			DiskLruCache.Snapshot snapshot = cache.get(key);
			if (snapshot == null) {
				Matcher match = BASE64_IMAGE.matcher(url);
				// The decoded data-URL bitmap is returned without being stored in either cache.
				if (match.find()) {
					return ImageUtils.extractBitmap(match.group(1),width,height);
				}
				return null;
			}
			input = snapshot.getInputStream(0);
			if (input != null) {
				Logger.d("[IMAGE]Got %s from cache", key);
				// With a nonzero height, the whole stream is first buffered in memory before
				// decoding, and the snapshot's file is closed.
				if (height != 0) {
					input = copyStream(input);
					snapshot.close();
				}
				Bitmap bitmap = ImageUtils.getBitmap(input,width,height);
				if (bitmap == null) {
					Logger.w(String.format("[IMAGE]Bad!!! %s was in cache but not a bitmap!",key));
				} else {
					// Stored under the raw url, which fastCache lookups use, not under the hashed
					// key.
					fastCache.putBitmap(url,bitmap);
					return bitmap;
				}
			} else {
				Logger.d("[IMAGE]Couldn't find %s in cache", key);
			}
		} catch (Throwable e) {
			Logger.e(e);
		} finally {
			if (input != null) {
				try {input.close();} catch (IOException e) {Logger.e(e);}
			}
		}
		return null;
	}

	/**
	 * Clean up the url for disk file storage
	 */
	static String fixUrl(String url) {
		int idx = url.indexOf("http");
		if (idx > 0)
			url = url.substring(idx);
		return MD5Hex(url);
	}

	@Override
	public void getBitmap(final String url, final int width, final int height, final Callback<Bitmap> callback) {
		Bitmap bitmap = fastCache.getBitmap(url);
		if (bitmap != null) {
			Logger.d("[IMAGE]Got %s from fast cache", url);
			callback.callback(bitmap);
		} else {
			Logger.d("[IMAGE]Adding %s to worker", url);
			worker.post(new Runnable() {
				public void run() {
					Logger.d("[IMAGE]fetching %s on worker", url);
					Bitmap bitmap = getBitmapInternal(url, width, height);
					Logger.d("[IMAGE]replying with %s on worker (%s)", url, bitmap);
					callback.callback(bitmap);
				}
			});
		}
	}

	@Override
	public void putBitmap(String url, File file) {
		Logger.d("[IMAGE] putting bitmap file for %s", url);
		String key = fixUrl(url);
		OutputStream out = null;
		InputStream in = null;
		DiskLruCache.Editor editor = null;
		try {
			editor = cache.edit(key);
			out = editor.newOutputStream(0);
			in = new FileInputStream(file);

			int len;
			byte[] buf = new byte[1024];
			while ( (len = in.read(buf)) != -1 ) {
				out.write(buf, 0, len);
			}

			in.close();
			editor.commit();
		} catch (Exception e) {
			Logger.e(e);
		} finally {
			if (out != null) {try { out.close(); } catch (IOException e) { Logger.e(e); } }
			if (in != null) {try { in.close(); } catch (IOException e) { Logger.e(e); } }
			// an edit left open would refuse every later edit of this key
			if (editor != null) editor.abortUnlessCommitted();
		}
	}

	@Override
	public void putBitmap(final String url, final Bitmap bitmap) {
		Logger.d("[IMAGE] putting bitmap image for %s", url);
		fastCache.putBitmap(url,bitmap);
		final String key = fixUrl(url);
		worker.post(new Runnable() {
			OutputStream out = null;
			public void run() {
				try {
					DiskLruCache.Editor edit = cache.edit(key);
					out = edit.newOutputStream(0);
					bitmap.compress(Bitmap.CompressFormat.PNG, 75, out);
					out.close();
					edit.commit();
				} catch (Exception e) {
					Logger.e(e);
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							Logger.e(e);
						}
					}
				}
			}
		});

	}
}
