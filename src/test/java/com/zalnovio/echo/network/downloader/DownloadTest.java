/*
 * Tests the download manager's content and file downloads and their database-backed cache, using
 * files placed on the server stub with putFile. fetch() starts an async download, as a file or as
 * content depending on the info object's type, and idles until the listener has seen the given
 * number of results or errors; result() fetches one answer and checks whether it came from cache.
 * Entries are aged by rewriting updated_date through CachableDownloader's shared sDBManager, and
 * their validity is read back through sDataTable and sFilesTable. After each download the tests
 * poll isValid before relying on a cached copy, since the row may not be written yet when the
 * listener runs.
 */
package com.zalnovio.echo.network.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.Bundle;

import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.network.IDownloadManager;
import com.zalnovio.echo.network.IDownloadManager.CacheModes;
import com.zalnovio.echo.network.IDownloadManager.DownloadResult;
import com.zalnovio.ubrowser.App;
import com.zalnovio.ubrowser.ServerCase;

import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import server.Server;

public class DownloadTest extends ServerCase {
	/** What the listener was given (DownloadResults and errors), once count of them have come. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static List<Object> fetch(String url, Object info, int count) {
		final List<Object> out = Collections.synchronizedList(new ArrayList<Object>());
		IDownloadManager.IDownloadListener listener = new IDownloadManager.IDownloadListener() {
			// Returns the value of add, which is true for this list.
			public boolean downloadComplete(DownloadResult d) { return out.add(d); }
			public void downloadError(IDownloadManager.UrlDownloadInfo d, Exception e) { out.add(e); }
		};
		IDownloadManager manager = ServiceLocator.getService(IDownloadManager.class);
		// This check comes first, so a FileRequestInfo always takes the file path; any other info
		// has to be a RequestInfo or the cast fails.
		if (info instanceof IDownloadManager.FileRequestInfo)
			manager.downloadFileAsync(url, (IDownloadManager.FileRequestInfo) info, listener);
		else
			manager.downloadContentAsync(url, (IDownloadManager.RequestInfo) info, listener);
		// Waits only until count answers are in; later ones can still be appended to out, so
		// callers read only the first entries.
		assertTrue(App.idle(() -> out.size() >= count));
		return out;
	}

	static DownloadResult<?> result(String url, Object info, boolean fromCache) {
		// Takes the first answer; if it is an error, the cast fails the test.
		DownloadResult<?> d = (DownloadResult<?>) fetch(url, info, 1).get(0);
		assertEquals(fromCache, d.fromCache);
		return d;
	}

	/** Job 17: content and files come from the server stub, then from the cache tables once the server has forgotten them. */
	@Test
	public void contentAndFilesCached() throws Exception {
		final String json = Server.putFile("job17.json", "{\"v\":1}".getBytes(StandardCharsets.UTF_8), "application/json");
		final String bin = Server.putFile("job17.bin", new byte[] {7, 0, 9}, "application/octet-stream");
		IDownloadManager.RequestInfo content = new IDownloadManager.RequestInfo(60, CacheModes.CACHE, IDownloadManager.CACHE_NORMAL);
		IDownloadManager.FileRequestInfo file = new IDownloadManager.FileRequestInfo(CacheModes.CACHE, IDownloadManager.CACHE_NORMAL, "files");
		DownloadResult<?> fetched = result(json, content, false);
		assertEquals(1, ((JSONObject) fetched.result).getInt("v"));
		// expires is in seconds, so a fresh entry has 3600 s, one hour, left.
		assertEquals(3600, (int) fetched.expires);
		File f = (File) result(bin, file, false).result;
		assertArrayEquals(new byte[] {7, 0, 9}, Files.readAllBytes(f.toPath()));
		// The cache rows must be written before the server forgets the files, or the cached reads
		// below would fail.
		assertTrue(App.idle(() -> CachableDownloader.sDataTable.getContentInfo(json).isValid()
				&& CachableDownloader.sFilesTable.getFileInfo(bin).isValid()));
		// After the reset, the stub no longer has the files, so the reads below can only succeed
		// from cache; the file read returns the same File as before.
		Server.reset();
		assertEquals(1, ((JSONObject) result(json, content, true).result).getInt("v"));
		assertEquals(f, result(bin, file, true).result);
	}

	/** An entry is valid for max_age seconds after its update; once expired, HIT_RUN gives the stale copy and then fetches anew. */
	@Test
	public void expiredContentIsFetchedAgain() throws Exception {
		final String url = Server.putFile("expiry.json", "[1]".getBytes(StandardCharsets.UTF_8), "application/json");
		IDownloadManager.RequestInfo info = new IDownloadManager.RequestInfo(60, CacheModes.HIT_RUN, IDownloadManager.CACHE_NORMAL);
		result(url, info, false);
		assertTrue(App.idle(() -> CachableDownloader.sDataTable.getContentInfo(url).isValid()));
		ContentValues aged = new ContentValues();
		// Moving updated_date back 3601 s puts the entry one second past its 3600 s lifetime.
		aged.put("updated_date", System.currentTimeMillis() - 3601 * 1000L);
		// Writes straight to the table through the shared DB manager, matching the row by its url.
		CachableDownloader.sDBManager.write(CachableDownloader.sDataTable, aged, "url=?", new String[] {url});
		assertFalse(CachableDownloader.sDataTable.getContentInfo(url).isValid());
		// New content on the stub tells the two answers apart: [1] comes from cache and [2] from
		// the server.
		Server.putFile("expiry.json", "[2]".getBytes(StandardCharsets.UTF_8), "application/json");
		// HIT_RUN answers this one request twice, so fetch waits for two answers.
		List<Object> out = fetch(url, info, 2);
		DownloadResult<?> stale = (DownloadResult<?>) out.get(0), fresh = (DownloadResult<?>) out.get(1);
		assertTrue(stale.fromCache);
		// A stale copy reports expires as -1.
		assertEquals(-1, (int) stale.expires);
		assertEquals("[1]", stale.result.toString());
		assertFalse(fresh.fromCache);
		assertEquals("[2]", fresh.result.toString());
		assertTrue(App.idle(() -> CachableDownloader.sDataTable.getContentInfo(url).isValid()));
	}

	/**
	 * Sets the row's updated_date the given number of seconds in the past; for example, 100 leaves
	 * a 3600 s entry with about 3500 s.
	 */
	static void age(DownloadsTable table, String url, long seconds) {
		ContentValues aged = new ContentValues();
		aged.put("updated_date", System.currentTimeMillis() - seconds * 1000L);
		CachableDownloader.sDBManager.write(table, aged, "url=?", new String[] {url});
	}

	/** Cached entries tell the time they have left: content through getCachedInstance (ms), a file through expires (s). */
	@Test
	public void cachedEntriesTellTimeLeft() throws Exception {
		final String json = Server.putFile("left.json", "[1]".getBytes(StandardCharsets.UTF_8), "application/json");
		final String bin = Server.putFile("left.bin", new byte[] {1}, "application/octet-stream");
		IDownloadManager.FileRequestInfo file = new IDownloadManager.FileRequestInfo(CacheModes.CACHE, IDownloadManager.CACHE_NORMAL, "files");
		result(json, new IDownloadManager.RequestInfo(60, CacheModes.CACHE, IDownloadManager.CACHE_NORMAL), false);
		result(bin, file, false);
		assertTrue(App.idle(() -> CachableDownloader.sDataTable.getContentInfo(json).isValid()
				&& CachableDownloader.sFilesTable.getFileInfo(bin).isValid()));
		// expireDate from getCachedInstance is in epoch milliseconds; the ten-second window below
		// 3600 s allows for time spent since the write.
		long left = ServiceLocator.getService(IDownloadManager.class).getCachedInstance(json).expireDate - System.currentTimeMillis();
		assertTrue(left + " ms", left > 3590 * 1000L && left <= 3600 * 1000L);
		age(CachableDownloader.sFilesTable, bin, 100);
		// After aging by 100 s, about 3500 s should be left; the window from 3490 to 3500 allows
		// for time passing.
		int expires = result(bin, file, true).expires;
		assertTrue(expires + " s", expires > 3490 && expires <= 3500);
	}

	/** HIT_RUN gives a stale file at once and refreshes it in the background, so its entry is valid again. */
	@Test
	public void staleFileRefreshed() throws Exception {
		final String bin = Server.putFile("stale.bin", new byte[] {1}, "application/octet-stream");
		IDownloadManager.FileRequestInfo info = new IDownloadManager.FileRequestInfo(CacheModes.HIT_RUN, IDownloadManager.CACHE_NORMAL, "files");
		result(bin, info, false);
		assertTrue(App.idle(() -> CachableDownloader.sFilesTable.getFileInfo(bin).isValid()));
		// Ageing by 3601 s leaves the file entry expired by one second.
		age(CachableDownloader.sFilesTable, bin, 3601);
		Server.putFile("stale.bin", new byte[] {2}, "application/octet-stream");
		// The stale file comes back from cache at once; the background refresh then rewrites that
		// same path, so its bytes become 2.
		File f = (File) result(bin, info, true).result;
		assertTrue(App.idle(() -> CachableDownloader.sFilesTable.getFileInfo(bin).isValid()));
		assertArrayEquals(new byte[] {2}, Files.readAllBytes(f.toPath()));
	}

	/**
	 * Reads back with a plain GET what the stub stored at the path; the POSTs below store their
	 * bodies under /files/.
	 */
	static String served(String path) throws Exception {
		try (InputStream in = new URL(Server.url(path)).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** POST bodies reach the server whole: a form as multipart with its closing boundary, a stream to its end. */
	@Test
	public void postBodiesArriveWhole() throws Exception {
		Bundle form = new Bundle();
		form.putString("a", "1");
		result(Server.url("/files/form"), new IDownloadManager.RequestInfo(null, CacheModes.NO_CACHE, 0, "POST", form).setBodyBoundary("B"), false);
		// Expected body: a part for the Bundle entry, then the closing --B-- line that ends the
		// form.
		assertEquals("--B\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n--B--\r\n", served("/files/form"));
		// A SequenceInputStream splits the body across two streams, so a sender that stopped after
		// the first read or the first stream would deliver only ab.
		InputStream stream = new SequenceInputStream(new ByteArrayInputStream(new byte[] {'a', 'b'}), new ByteArrayInputStream(new byte[] {'c', 'd'}));
		result(Server.url("/files/stream"), new IDownloadManager.RequestInfo(null, CacheModes.NO_CACHE, 0, "POST", stream), false);
		assertEquals("abcd", served("/files/stream"));
	}
}
