package com.zalnovio.echo.network.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.network.IDownloadManager;
import com.zalnovio.echo.network.IDownloadManager.CacheModes;
import com.zalnovio.echo.network.IDownloadManager.DownloadResult;
import com.zalnovio.ubrowser.App;
import com.zalnovio.ubrowser.ServerCase;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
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
			public boolean downloadComplete(DownloadResult d) { return out.add(d); }
			public void downloadError(IDownloadManager.UrlDownloadInfo d, Exception e) { out.add(e); }
		};
		IDownloadManager manager = ServiceLocator.getService(IDownloadManager.class);
		if (info instanceof IDownloadManager.FileRequestInfo)
			manager.downloadFileAsync(url, (IDownloadManager.FileRequestInfo) info, listener);
		else
			manager.downloadContentAsync(url, (IDownloadManager.RequestInfo) info, listener);
		assertTrue(App.idle(() -> out.size() >= count));
		return out;
	}

	static DownloadResult<?> result(String url, Object info, boolean fromCache) {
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
		assertEquals(3600, (int) fetched.expires);
		File f = (File) result(bin, file, false).result;
		assertArrayEquals(new byte[] {7, 0, 9}, Files.readAllBytes(f.toPath()));
		assertTrue(App.idle(() -> CachableDownloader.sDataTable.getContentInfo(json).isValid()
				&& CachableDownloader.sFilesTable.getFileInfo(bin).isValid()));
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
		aged.put("updated_date", System.currentTimeMillis() - 3601 * 1000L);
		CachableDownloader.sDBManager.write(CachableDownloader.sDataTable, aged, "url=?", new String[] {url});
		assertFalse(CachableDownloader.sDataTable.getContentInfo(url).isValid());
		Server.putFile("expiry.json", "[2]".getBytes(StandardCharsets.UTF_8), "application/json");
		List<Object> out = fetch(url, info, 2);
		DownloadResult<?> stale = (DownloadResult<?>) out.get(0), fresh = (DownloadResult<?>) out.get(1);
		assertTrue(stale.fromCache);
		assertEquals(-1, (int) stale.expires);
		assertEquals("[1]", stale.result.toString());
		assertFalse(fresh.fromCache);
		assertEquals("[2]", fresh.result.toString());
		assertTrue(App.idle(() -> CachableDownloader.sDataTable.getContentInfo(url).isValid()));
	}
}
