/*
 * Exercises the image-loading helpers against the server stub, whose /image path returns a bitmap
 * of the width, height and color given in its query. load() drives a Volley ImageLoader and idles
 * the main looper in 100 ms steps until the listener has a bitmap or an error, then returns the
 * first one. The cache checks reach into the two layers of BitmapFileLruCache: fastCache in
 * memory, keyed by the plain URL, and the disk cache, keyed by fixUrl(url). The DownloadDrawable
 * tests wait for isComplete and then inspect the drawable it shows.
 */
package com.zalnovio.echo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.zalnovio.echo.drawable.DownloadDrawable;
import com.zalnovio.ubrowser.App;
import com.zalnovio.ubrowser.ServerCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.Server;

public class ImageTest extends ServerCase {
	/** Idles with the clock running: Volley's ImageLoader hands out its answers after a 100 ms delay. */
	static boolean idle(BooleanSupplier until) {
		return App.idle(() -> {
			// Each pass moves the main looper's clock forward 100 ms, so delayed deliveries run
			// before the condition is read.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return until.getAsBoolean();
		});
	}

	/**
	 * size is passed as both maximum width and height; 0 leaves the image at its own size, as the
	 * 20-pixel-wide result in the first test shows.
	 */
	static Bitmap load(ImageLoader loader, String url, int size) {
		final List<Object> got = new ArrayList<Object>();
		loader.get(url, new ImageLoader.ImageListener() {
			public void onResponse(ImageLoader.ImageContainer c, boolean immediate) {
				// Volley can call onResponse with a null bitmap while the load is still pending,
				// so only a real bitmap is recorded.
				if (c.getBitmap() != null) got.add(c.getBitmap());
			}
			public void onErrorResponse(VolleyError e) { got.add(e); }
		}, size, size);
		assertTrue(idle(() -> !got.isEmpty()));
		// If the first thing recorded was a VolleyError, this cast throws and fails the test
		// there.
		return (Bitmap) got.get(0);
	}

	/** Job 19: both loaders fetch from the server stub; images are kept in memory and on disk (BitmapFileLruCache). */
	@Test
	public void loadersUseMemoryAndDiskCaches() throws Exception {
		final BitmapFileLruCache cache = (BitmapFileLruCache) ImageLoaderHelper.getImageCache();
		final String url = Server.url("/image?w=20&h=10&color=ff0000");
		Bitmap red = load(ImageLoaderHelper.getImageLoader(), url, 0);
		assertEquals(20, red.getWidth());
		assertEquals(0xffff0000, red.getPixel(3, 3));
		final String key = BitmapFileLruCache.fixUrl(url);
		// The disk copy can land after the listener has its bitmap, so the test polls the disk
		// cache; an exception while reading counts as not yet written.
		assertTrue(idle(() -> { try { return cache.cache.get(key) != null; } catch (Exception e) { return false; } }));
		// Emptying the memory layer makes getCachedBitmap read the disk copy.
		cache.fastCache.evictAll();
		assertEquals(20, ImageLoaderHelper.getCachedBitmap(url, 0, 0).getWidth());

		final String big = Server.url("/image?w=64&h=64&color=00ff00");
		// Asking for 16 by 16 from a 64 by 64 source makes the async loader scale the bitmap down.
		Bitmap green = load(ImageLoaderHelper.getAsyncImageLoader(), big, 16);
		assertEquals(16, green.getWidth());
		assertEquals(0xff00ff00, green.getPixel(3, 3));
		// Both layers hold the scaled image: the disk cache under fixUrl(big), and the memory
		// cache under the plain URL as the very Bitmap object the listener got.
		assertNotNull(cache.cache.get(BitmapFileLruCache.fixUrl(big)));
		assertSame(green, cache.fastCache.get(big));
	}

	/** A DownloadDrawable shows the downloaded icon once it has come. */
	@Test
	public void downloadDrawableShowsIcon() {
		final String url = Server.url("/image?w=16&h=12&color=0000ff");
		final DownloadDrawable icon = new DownloadDrawable(RuntimeEnvironment.getApplication().getResources(), url, null).download();
		assertTrue(idle(icon::isComplete));
		assertTrue(icon.getCurrent() instanceof BitmapDrawable);
		// A blue pixel and a height of 12, the source's own, show that the drawable now displays
		// the downloaded bitmap.
		assertEquals(0xff0000ff, ((BitmapDrawable) icon.getCurrent()).getBitmap().getPixel(1, 1));
		assertEquals(12, ((BitmapDrawable) icon.getCurrent()).getBitmap().getHeight());
	}

	/** The progress-wrapped async loader: a load leaves no cache file open, and a failed load reaches the caller. */
	@Test
	public void progressLoaderClosesFilesAndReportsErrors() throws Exception {
		final View progress = new View(RuntimeEnvironment.getApplication());
		final String url = Server.url("/image?w=32&h=32&color=ffff00");
		assertEquals(16, load(ImageLoaderHelper.getProgressAsyncImageLoader(progress), url, 16).getWidth());
		final String key = BitmapFileLruCache.fixUrl(url);
		int open = 0;
		// Lists the process's open descriptors in /proc/self/fd and counts those whose link
		// target's file name starts with the cache key, that is, cache files still held open; this
		// relies on a Linux /proc file system.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				if (Files.readSymbolicLink(fd.toPath()).getFileName().toString().startsWith(key)) open++;
			} catch (Exception e) { /* closed meanwhile */ }
		}
		assertEquals(0, open);
		final List<Object> got = new ArrayList<Object>();
		// The stub serves nothing at this path, so the load has to end in onErrorResponse;
		// onResponse is left empty, so only the error counts.
		ImageLoaderHelper.getProgressAsyncImageLoader(progress).get(Server.url("/files/missing.png"), new ImageLoader.ImageListener() {
			public void onResponse(ImageLoader.ImageContainer c, boolean immediate) {}
			public void onErrorResponse(VolleyError e) { got.add(e); }
		}, 16, 16);
		assertTrue(idle(() -> !got.isEmpty()));
	}

	/** A DownloadDrawable whose image fails shows its error image in its own bounds. */
	@Test
	public void downloadDrawableErrorImageFillsBounds() {
		final DownloadDrawable icon = new DownloadDrawable(RuntimeEnvironment.getApplication().getResources(),
				Server.url("/files/missing.png"), null).setErrorImageFactory(() -> new ColorDrawable(Color.RED));
		// Bounds are set before download() so that the error image can be checked against them
		// afterwards.
		icon.setBounds(0, 0, 10, 8);
		icon.download();
		assertTrue(idle(icon::isComplete));
		assertEquals(new Rect(0, 0, 10, 8), icon.getCurrent().getBounds());
	}
}
