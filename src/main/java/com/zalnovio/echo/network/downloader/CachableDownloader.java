/*
 * Fetches HTTP content and files on worker pools and keeps copies of them: content records in a
 * DataTable, downloaded files on disk, registered in a DownloadedFilesTable. downloadContentAsync
 * and downloadFileAsync first do a lookup on a dedicated pool. That lookup applies the cache mode,
 * which may answer from the cache at once. It then waits for IConnectionScheduler before
 * submitting the network task, whose onDone reports to the listener and decides whether the result
 * is stored. The two tables, the per-category directory map and the worker manager are shared. An
 * hourly scheduler tick runs the cleanup that trims old content records.
 */
package com.zalnovio.echo.network.downloader;

import android.content.Context;
import android.os.Bundle;

import com.zalnovio.echo.Callback;
import com.zalnovio.echo.Cancelable;
import com.zalnovio.echo.IContextProvider;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.data.IDBManager;
import com.zalnovio.echo.logging.LogHelper;
import com.zalnovio.echo.network.HttpUtils;
import com.zalnovio.echo.network.IDownloadManager;
import com.zalnovio.echo.network.downloader.DataTable.ContentInfo;
import com.zalnovio.echo.network.downloader.DownloadedFilesTable.FileInfo;
import com.zalnovio.echo.scheduling.IConnectionScheduler;
import com.zalnovio.echo.scheduling.SchedulerInexact;
import com.zalnovio.echo.threading.IBGWorkerManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads content and files, keeping cached copies in the database and on disk
 * according to the requested cache mode.
 */
public class CachableDownloader implements IDownloadManager {
    /**
     * Static members are shared by every instance, so all downloaders read and write the same
     * tables and directory map.
     */
    static final IDBManager sDBManager = ServiceLocator.getService(IDBManager.class);
    static final DataTable sDataTable;
    static final DownloadedFilesTable sFilesTable;
    static Map<String, File> rootDirs;

    @SuppressWarnings("unchecked")
	private Runnable cleanupTick = new Runnable() {
	public void run() {
	    workerManager.submit(IBGWorkerManager.COMMON_UID, "cache cleaner", 0, new Runnable() {
		public void run() {
		    doCleanup();
		}
	    });
	}
    };
    static {
	// The tables are added before getTable is called, so the two lookups below find them and the
	// casts apply to these instances.
	sDBManager.addTable(new DataTable());
	sDBManager.addTable(new DownloadedFilesTable());
        sDataTable = (DataTable) sDBManager.getTable(DataTable.TABLE_NAME);
        sFilesTable = (DownloadedFilesTable) sDBManager.getTable(DownloadedFilesTable.TABLE_NAME);
        rootDirs = new HashMap<String, File>();
    }

    /**
     * Each instance creates its own SchedulerInexact, so every constructed downloader arranges its
     * own hourly cleanup tick.
     */
    public CachableDownloader() {

	IContextProvider ctxProvider = ServiceLocator.getService(IContextProvider.class);
	Context applicationContext = ctxProvider.getContext().getApplicationContext();
	SchedulerInexact scheduler = new SchedulerInexact(applicationContext, "cache cleanup", cleanupTick);
	scheduler.scheduleTick(TimeUnit.HOURS.toMillis(1));  // once per hour 
    }

    /**
     * Synchronized because rootDirs is a plain HashMap that can be filled from several worker
     * threads. The first call for a category resolves the directory and caches it, and later calls
     * return that same File.
     */
    public static synchronized File getRootDir(String category) {
	File root = rootDirs.get(category);
	if(root == null) {
	    IContextProvider ctxProvider = ServiceLocator.getService(IContextProvider.class);
	    root = new File(ctxProvider.getContext().getExternalCacheDir(), "_cache/" + category);
	    // fall back to the internal cache when the external one can't be used
	    if(!root.mkdirs() && !root.isDirectory()) {
		root = new File(ctxProvider.getContext().getCacheDir(), "_cache/" + category);
		root.mkdirs();
	    }
	    rootDirs.put(category, root);
	}
	return root;
    }

    /**
     * Unlike getRootDir, the path is neither created nor cached; each call builds a new File under
     * the app's files directory.
     */
    public static File getRootDataDir(String category) {

	IContextProvider ctxProvider = ServiceLocator.getService(IContextProvider.class);
	return new File(ctxProvider.getContext().getFilesDir(), "_data/" + category);
    }

    /**
     * The signum 1 makes BigInteger read the bytes as unsigned, and the width of twice the byte
     * count keeps leading zeros. For example, {0x0A, 0xFF} gives "0AFF", and a 16-byte MD5 digest
     * gives 32 uppercase hex digits.
     */
    public static String toHex(byte[] bytes) {
        BigInteger bi = new BigInteger(1, bytes);
        return String.format("%0" + (bytes.length << 1) + "X", bi);
    }    

    public static FileInfo getLocalPath(String url, String category) {
	FileInfo r = sFilesTable.getFileInfo(url);
	if(r.result == null) {
	    int i = url.lastIndexOf('/');
	    String fn = i < 0 ? url : url.substring(i+1); 
	    try {
		byte[] bytesOfMessage = url.toString().getBytes();
		MessageDigest md;
		md = MessageDigest.getInstance("MD5");
		byte[] theMD5digest = md.digest(bytesOfMessage);
		fn = toHex(theMD5digest);
	    } catch (NoSuchAlgorithmException e) {
		LogHelper.e(1, e);
	    }
	    r.result = new File(getRootDir(category), fn);
	}
	r.result.getParentFile().mkdirs();
	return r;
    }
    /**
     * Used for the content request timer; createConnection derives its socket timeouts from it as
     * max(45000 - 3000, 3000) = 42000 ms each.
     */
    static final int REQUEST_TIMEOUT = 45 * 1000; // ms
    /**
     * Incremented when a content timeout task is scheduled and decremented when one fires.
     */
    volatile long timeoutCounter;
    /**
     * Created as a daemon timer, so its thread does not keep the process alive.
     */
    final Timer timeoutTimer = new Timer("timeout", true);
    final IBGWorkerManager workerManager = ServiceLocator.getService(IBGWorkerManager.class);
    /**
     * Content lookups and ContentDownloaderTask run in a pool of 3, while file lookups and
     * DownloadFileTask use a separate pool of 4.
     */
    final UUID contentDownloadThreadPoolId = workerManager.getDedicateThreadPool(IBGWorkerManager.NETWORK_UID,
            "contentDownloader", 3);
    final UUID fileDownloadThreadPoolId = workerManager.getDedicateThreadPool(IBGWorkerManager.NETWORK_UID,
            "fileDownloader", 4);

    /**
     * Opens the connection for a DownloadRequest and, when there is a body, sends it here, so the
     * returned connection already has its request body written. On an IOException the connection
     * is disconnected and null is returned.
     */
    HttpURLConnection createConnection(final DownloadRequest<? extends DownloadInfo> info) {
	HttpURLConnection con = null;
	try {
	    con = (HttpURLConnection) new URL(info.info.url).openConnection();
	    int timeout = Math.max(REQUEST_TIMEOUT - (3 * 1000), 3 * 1000);
	    con.setConnectTimeout(timeout);
	    con.setReadTimeout(timeout);
	    con.setInstanceFollowRedirects(true); 
	    con.setRequestMethod(info.request.method);
	    con.setRequestProperty("Connection", "close");
	    if (info.info.headers != null) {
		for (Entry<String, String> keyValue : info.info.headers.entrySet()) {
		    con.setRequestProperty(keyValue.getKey(), keyValue.getValue());
		}
	    }
	    // The conditional header is sent only when a cached copy exists, so a not-modified answer
	    // can reuse that copy.
	    if (info.info.etag != null && info.info.exists()) {
		con.setRequestProperty("If-None-Match", info.info.etag);
		// gzip is requested only if the caller's headers did not set an encoding.
		if (con.getRequestProperty("Accept-Encoding") == null)
		    con.setRequestProperty("Accept-Encoding", "gzip");
	    }
	    // Caching is handled by this class's tables, so the platform HTTP cache is bypassed.
	    con.setUseCaches(false);
	    if (info.request.body != null) {
		byte[] data;
		// Body types are checked in order: JSON objects or arrays, streams, Bundles, and then
		// anything else via toString().
		if (info.request.body instanceof JSONObject || info.request.body instanceof JSONArray) {
		    con.setRequestProperty("Content-Type", "application/json");
		    data = info.request.body.toString().getBytes("UTF-8");
		} else if(info.request.body instanceof InputStream) {
		    con.setRequestProperty("Content-Type", "application/octet-stream");
		    // Read to its end: available() can be 0 or part of a network or piped stream.
		    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		    byte[] chunk = new byte[1024];
		    int count;
		    while ((count = ((InputStream)info.request.body).read(chunk)) != -1) {
			bytes.write(chunk, 0, count);
		    }
		    data = bytes.toByteArray();
		} else if(info.request.body instanceof Bundle) {
		    String contentType, buffer;
		    // With boundary "XYZ", the buffer starts "--XYZ\r\n", then holds
		    // HttpUtils.encodePostBody output, then ends with "XYZ--\r\n".
		    if (info.request.body_boundary != null) {
			String encodedBoundary = info.request.body_boundary + "\r\n";
			contentType = "multipart/form-data;boundary=" + info.request.body_boundary;
			buffer = new StringBuilder()
			    .append("--")
			    .append(encodedBoundary)
			    .append(HttpUtils.encodePostBody((Bundle)info.request.body, info.request.body_boundary))
			    .append(info.request.body_boundary)
			    .append("--")
			    .append("\r\n")
			    .toString();
		    } else {
			contentType = "application/x-www-form-urlencoded";
			buffer = HttpUtils.encodeUrl((Bundle)info.request.body); 
		    }
		    data = buffer.getBytes("UTF-8");
		    con.setRequestProperty("Content-Type", contentType);
		} else {
		    data = info.request.body.toString().getBytes("UTF-8");
		}
		// The length is the UTF-8 byte count, not the character count: "é" counts as 2.
		con.setRequestProperty("Content-Length", Integer.toString(data.length));
		con.setDoInput(true);
		con.setDoOutput(true);
		BufferedOutputStream out = new BufferedOutputStream(con.getOutputStream());
		out.write(data);
		out.flush();
		out.close();
	    }
	} catch (IOException e) {
	    LogHelper.w(1, e);
	    if (con != null)
		con.disconnect();
	    con = null;
	} 
	return con;
    }

    static URL cleanUrl(String url) {
        URL realUrl = null;
        try {
            String[] chunks = url.split("#");
            realUrl = new URL(chunks[0]);
        } catch (Exception e) {
            LogHelper.w(1, e);
        }
        return realUrl;
    }

    /**
     * Builds a GET connection for a plain DownloadInfo, with the same header and If-None-Match
     * handling as the request variant but no body. Returns null if opening fails.
     */
    HttpURLConnection createConnection(DownloadInfo info) {
	HttpURLConnection con = null;
	try {
	    con = (HttpURLConnection) cleanUrl(info.url).openConnection();
	    con.setInstanceFollowRedirects(true); 
	    con.setRequestMethod("GET");
	    con.setUseCaches(false);
	    con.setRequestProperty("Connection", "close");
	    if (info.headers != null) {
		for (Entry<String, String> keyValue : info.headers.entrySet()) {
		    con.setRequestProperty(keyValue.getKey(), keyValue.getValue());
		}
	    }
	    if (info.etag != null && info.exists()) {
		con.setRequestProperty("If-None-Match", info.etag);
		if (con.getRequestProperty("Accept-Encoding") == null)
		    con.setRequestProperty("Accept-Encoding", "gzip");
	    }
	} catch (IOException e) {
	    LogHelper.e(1, e);
	    con = null;
	} 
	return con;
    }

    /**
     * contentUrl falls back to the request URL when no content location was recorded.
     */
    static <T> DownloadResult<T> buildResult(String url, T result, Integer max_age, boolean from_cache, boolean unchanged, String contentUrl) {
	DownloadResult<T> dr = new DownloadResult<T>();
	dr.expires = max_age;
	dr.fromCache = from_cache;
	dr.result = result;
	dr.url = url;
	dr.contentUrl = contentUrl;
	if(dr.contentUrl == null) {
	    dr.contentUrl = url.toString();
	}
	dr.unchanged = unchanged;
	return dr;
    }

    @Override
    public Cancelable downloadFileAsync(final String url, final FileRequestInfo info, final IDownloadListener<File> listener) {
	final Future<?> future = ServiceLocator.getService(IBGWorkerManager.class).submit(fileDownloadThreadPoolId, 
		String.format("async lockup for file download %s", url), 0, new Runnable() {
	    public void run() {
		downloadFileAsyncInternal(url, info, listener);
	    }
	});
	return new Cancelable() {

	    public void cancel() {
		future.cancel(true);
	    }
	};
    }

    final void downloadFileAsyncInternal(final String url, final FileRequestInfo info, final IDownloadListener<File> listener) {
        final UrlDownloadInfo<File> urlInfo = new UrlDownloadInfo<File>(url);
        try{
            final FileInfo fileInfo = getLocalPath(url, info.category);
            // The last good result, its max age and its existence are captured before the cache
            // mode changes fileInfo; they travel with urlInfo to downloadError.
            urlInfo.lastGoodResult = fileInfo.result;
            urlInfo.lastGoodMaxAge = fileInfo.max_age;
            urlInfo.existsInCache = fileInfo.exists();
            fileInfo.headers = info.headers;
            boolean needToUpdate = false;
            // A missing mode is written back into the caller's FileRequestInfo as NO_CACHE.
            if (info.cacheMode == null)
                info.cacheMode = CacheModes.NO_CACHE;
	    switch (info.cacheMode) {
	    case NO_CACHE:
		// NO_CACHE downloads into a fresh temp file in the internal cache directory. Clearing etag
		// and max_age stops a conditional request and any old expiry from being reused.
		fileInfo.result = File.createTempFile("download", ".download", ServiceLocator
			.getService(IContextProvider.class).getContext().getCacheDir());
		// need to fetch network about it 
		fileInfo.etag = null;
		fileInfo.max_age = null;
		needToUpdate = true;
		break;
	    case CACHE:
		// A valid cached file answers the request without network. If the listener returns false,
		// the cached file is deleted.
		if(fileInfo.isValid()) {
		    fileInfo.unchanged = true;
		    if (!listener.downloadComplete(
			    buildResult(fileInfo.url, fileInfo.result, fileInfo.expiresIn(), true, false, fileInfo.contentLocation))) {
			fileInfo.delete();
		    }
		    return;
		}
		needToUpdate = true;
		break;
	    // HIT_RUN with an expired copy reports it with expires -1 and leaves needToUpdate false.
	    // The network result then refreshes the copy without a second callback. With no copy at
	    // all, the download is reported normally.
	    case HIT_RUN:
		if (fileInfo.exists()) {
		    if (fileInfo.isValid()) {
			//there is no more necessity to go to the network! return it!
			fileInfo.unchanged = true;
			if (!listener.downloadComplete(
				buildResult(fileInfo.url, fileInfo.result, fileInfo.expiresIn(), true, false, fileInfo.contentLocation))) {
			    fileInfo.delete();
			}
			return;
		    }
		    //report the stale copy now and refresh it in the background without reporting again
		    if (!listener.downloadComplete(
			    buildResult(fileInfo.url, fileInfo.result, -1, true, false, fileInfo.contentLocation))) {
			fileInfo.delete();
		    }
		} else {
		    needToUpdate = true;
		}
	    }
	    fileInfo.unchanged = false;
	    //let's run the network part
	    final boolean finalReport = needToUpdate; 
	    DownloadFileTask downloadFileTask = new DownloadFileTask(this, fileInfo) {

		@Override
		protected void onDone(Exception e) {
		    if(e != null) {
			if (listener != null)
			    listener.downloadError(urlInfo, e);
		    } else if (listener != null) {
			DownloadResult<File> result = buildResult(url, fileInfo.result,
				fileInfo.expiresIn(), false, fileInfo.unchanged, fileInfo.contentLocation);
			// the listener decides whether the file is kept; a background refresh is not reported
			if (!finalReport || listener.downloadComplete(result)) {
			    // The file is kept and registered when the listener returns true or for a background
			    // refresh; otherwise it is deleted.
			    fileInfo.cacheLevel = info.cacheLevel;
			    fileInfo.downloadDate = System.currentTimeMillis();
			    // A non-null expiry from the response replaces the stored max_age before
			    // registration.
			    if(result.expires != null) {
				fileInfo.max_age = result.expires;
			    }
			    //register the file in the db if it is there
			    if(fileInfo.exists()) {
				sFilesTable.registerFile(fileInfo);
			    } else {
				fileInfo.delete();
			    }
			} else {
			    fileInfo.delete();
			}
		    }
		}

	    };

	    IConnectionScheduler scheduler = ServiceLocator.getService(IConnectionScheduler.class);
	    // The download task is only submitted when the connection scheduler calls back. error()
	    // does nothing, so the listener gets no call in that case.
	    scheduler.schedule(new Callback<Object>() {

		public void callback(Object result) {
		    workerManager.submit(fileDownloadThreadPoolId, "FileDownloaderTask", info.priority, downloadFileTask);
		}

		public void error(Throwable e) {
		}
	    });
	} catch(Exception e) {
	    LogHelper.w(1, String.format("Error fetching content for url %s", url));
	    LogHelper.e(1, e);
	    if (listener != null)
		listener.downloadError(urlInfo, e);
	}
    }

    @Override
    public CachedContent getCachedInstance(String url) {
	ContentInfo content = sDataTable.getContentInfo(url); 
	CachedContent r = null;
	if(content != null && content.exists()) {
	    r = new IDownloadManager.CachedContent();
	    r.content = content.result;
	    // expiresIn() is in seconds; expireDate is in epoch milliseconds.
	    r.expireDate = System.currentTimeMillis() + content.expiresIn().intValue() * 1000L;
	}
	return r;
    }

    @Override
    public Cancelable downloadContentAsync(final String url, final RequestInfo info, final IDownloadListener<Object> listener) {
	final Future<?> future = ServiceLocator.getService(IBGWorkerManager.class).submit(contentDownloadThreadPoolId, 
		String.format("async lookup for content download %s", url), 0, new Runnable() {
	    public void run() {
		downloadContentAsyncInternal(url, info, listener);
	    }
	});

	return new Cancelable() {

	    public void cancel() {
		future.cancel(true);
	    }
	};
    }

    /**
     * Content flow: NO_CACHE clears the cached result and always fetches. CACHE answers from a
     * valid record and otherwise fetches. HIT_RUN answers from a fresh record, or reports a stale
     * one and still fetches. Unlike the file flow, the network result is always passed to the
     * listener, including after a stale report.
     */
    public void downloadContentAsyncInternal(final String url, final RequestInfo info, final IDownloadListener<Object> listener) {

	final UrlDownloadInfo<Object> urlInfo = new UrlDownloadInfo<Object>(url);

	try{
	    final ContentInfo contentInfo = sDataTable.getContentInfo(url);
            contentInfo.headers = info.headers;
	    urlInfo.lastGoodResult = contentInfo.result;
	    urlInfo.lastGoodMaxAge = contentInfo.max_age;
	    urlInfo.existsInCache = contentInfo.exists();
	    if (info.cacheMode == null)
		    info.cacheMode = CacheModes.NO_CACHE;
	    switch (info.cacheMode) {
	    case NO_CACHE:
		//drop any cached value
		contentInfo.result = null;
		break;
	    case CACHE:
		if(contentInfo.isValid()) {
		    contentInfo.unchanged = true;
		    if (!listener.downloadComplete(
			    buildResult(contentInfo.url, contentInfo.result, contentInfo.expiresIn(), true, false, contentInfo.contentLocation))) {
			contentInfo.delete();
		    }
		    return;
		}
		break;
	    case HIT_RUN:
		if (contentInfo.exists()) {
		    // A fresh record with zero seconds left is treated like a stale one: it is reported
		    // with -1 and then fetched.
		    if (contentInfo.isValid() && contentInfo.expiresIn() != 0) {
			//log when the requested max age is shorter than the content's own expiry
			Integer expiresin = contentInfo.expiresIn();
			// This only logs; the shorter requested max_age does not force a fetch.
			if (expiresin != null && info.max_age != null &&  info.max_age < expiresin) {
			    LogHelper.d(1, "max age specified as " + info.max_age + " but content says it expires in " + expiresin);
			}
			//the cached content is used without a fetch while it has not expired
			boolean succeeded = false;
			try {
			    succeeded = listener.downloadComplete(
				    buildResult(contentInfo.url, contentInfo.result, contentInfo.expiresIn(), true, false, contentInfo.contentLocation));
			    // If the listener rejects the cached content or throws, the record is deleted and
			    // execution falls through to a network fetch.
			    if (!succeeded)
				contentInfo.delete();
			} catch (Exception e) {
			    //the listener may fail on bad cached content
			    contentInfo.delete();
			}
			if (succeeded)
			    return;
		    } else {
			//report the stale copy now and refresh it from the network
		    	if (!listener.downloadComplete(
			    buildResult(contentInfo.url, contentInfo.result, -1, true, false, contentInfo.contentLocation))) {
			    contentInfo.delete();
			}
		    }
		}
	    }
	    IConnectionScheduler scheduler = ServiceLocator.getService(IConnectionScheduler.class);
	    scheduler.schedule(new Callback<Object>() {

		Future<?> bgDownloaderFuture;

		public Future<?> getBgDownloaderFuture() {
		    return bgDownloaderFuture;
		}
		public void callback(Object result) {
		    // A timer is armed per request before submission. When it fires, it cancels the task's
		    // future through the getter, so it sees the value stored at submission. If it fires
		    // before submit returns, the future is still null and nothing is cancelled.
		    TimerTask timeoutTask = new TimerTask() {

			@Override
			public void run() {
			    timeoutCounter--;
			    Future<?> future = getBgDownloaderFuture();
			    LogHelper.d(1, "Downloader: timeout reached for ContentDownloaderTask; cancelling future %s", 
                                    System.identityHashCode(future));
			    if (future != null)
				future.cancel(true);
			}
		    };
		    timeoutTimer.schedule(timeoutTask, REQUEST_TIMEOUT);
		    timeoutCounter++;
		    // The timeout task travels inside the DownloadRequest together with the content record
		    // and request options.
		    ContentDownloaderTask bgDownloaderTask = new ContentDownloaderTask(CachableDownloader.this, new DownloadRequest<ContentInfo>(contentInfo, info, timeoutTask)) {
			@Override
			protected void onDone(Exception err) {
			    LogHelper.d(1, "Downloader: onDone task: %s error: %s", System.identityHashCode(this),err != null ? err.toString() : "null" );

			    if(err != null) {
				if (listener != null)
				    listener.downloadError(urlInfo, err);
			    } else if (listener != null) {
				try {
				    // The content is stored only when the listener accepts it, and only for GET
				    // requests. Listener exceptions are logged here and are not passed to
				    // downloadError.
				    if (listener.downloadComplete(
                                    buildResult(url, contentInfo.result, contentInfo.expiresIn(), false, contentInfo.unchanged, contentInfo.contentLocation))) {
					contentInfo.cacheLevel = info.cacheLevel;
					contentInfo.downloadDate = System.currentTimeMillis();
					//only GET responses are stored
					if ("GET".equals(info.method)) {
					    sDataTable.registerContent(contentInfo);
					}
				    }
				} catch (Exception e1) {
				    LogHelper.e(1, "ContentDownload", String.format("Handle Error %s", url), e1);
				}
			    }
			}
		    };
		    bgDownloaderFuture = workerManager.submit(contentDownloadThreadPoolId, "ContentDownloaderTask", info.priority, bgDownloaderTask);
		    LogHelper.d(1, "Downloader: bgDownloaderTask: %s submitted, got future: %s", 
			    System.identityHashCode(bgDownloaderTask),
			    System.identityHashCode(bgDownloaderFuture));
		}

		public void error(Throwable e) {
		}
	    });
	} catch(Exception e) {
	    LogHelper.e(1, "ContentDownload", String.format("Download Request %s", url), e);
	    if (listener != null)
		listener.downloadError(urlInfo, e);
	}
    }

    /**
     * Applies the trimming to cache level 2 with a limit of 30 records.
     */
    protected void doCleanup() {
	int maxEntries = 30;
	int minimal = 2;
	// let's clean up minimal level
	cleanUp(minimal, maxEntries);
    }

    /**
     * Expired entries are deleted until at most maxEntries remain. The list is then re-read and
     * trimmed from its start. With 35 entries of which 3 are expired, the 3 go first and 2 more
     * are removed from the front.
     */
    private void cleanUp(int cacheLevel, int maxEntries) {
	List<ContentInfo> cache = sDataTable.getCache(cacheLevel);
	int remainingEntries = cache.size();
	// then we clean up all expired entries
	for(ContentInfo rc : cache) {
	    if(!rc.isValid()) {
		remainingEntries--;
		rc.delete();
		// Deleting stops as soon as the count is at the limit, so expired records later in the
		// list stay in place.
		if(remainingEntries <= maxEntries) { //we are able to keep things without removing!  
		    return;
		}
	    }
	}
	// still too many entries: drop from the start of the list
	cache = sDataTable.getCache(cacheLevel);
	while(cache.size() > maxEntries) {
	    cache.remove(0).delete(); 
	}
    }

    /**
     * Bundles a cache record with its request options and timeout task, for
     * createConnection(DownloadRequest) and ContentDownloaderTask.
     */
    static class DownloadRequest<T extends DownloadInfo> {
	DownloadRequest(T info, RequestInfo request, TimerTask timeout) {
	    this.info = info;
	    this.request = request;
	    this.timeout = timeout;
	}
	public T info;
	public RequestInfo request;
	public TimerTask timeout;
    }
}
