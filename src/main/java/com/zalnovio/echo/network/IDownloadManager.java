package com.zalnovio.echo.network;

import com.zalnovio.echo.Cancelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 	A download manager. 
 * (Holds a download queue, and performs the downloading, cache and priority managing of all assets)
 */
public interface IDownloadManager {
	
	/**
	 * CacheModes picks how a result is cached; the CACHE_* levels below set how hard a cached
	 * entry resists eviction.
	 */
	enum CacheModes {
		Unknown, 
		NO_CACHE, 
		CACHE, 
		/**HIT AND RUN!!!*/
		HIT_RUN,
		}
	
	/**
	 * Cache levels rise with importance, from 0 (not cached) to 3 (critical).
	 */
	static final int CACHE_DONT_CACHE = 0;
	static final int CACHE_LOW = 1;
	/**Default cache level*/
	static final int CACHE_NORMAL = 2;
	static final int CACHE_CRITICAL = 3;
	
	/**
	 * Download parameters & info
	 */
	public class RequestInfo {
		/**
		 * Public, mutable fields; the builder-style setters below return this so calls can be
		 * chained.
		 */
		public String method;
		public int cacheLevel;
		public Object body;
		public Integer max_age;
		public CacheModes cacheMode;
		public Map<String,String> headers;
		
		/**
		 * Initialize d'model
		 * @param max_age Determines whether the result can be taken from local magical cache.
		 * @param cacheMode How the result is cached.
		 * @param cacheLevel How much this thing should fight for its life in cache.
		 */
		public RequestInfo(Integer max_age, CacheModes cacheMode, int cacheLevel) {
			// Defaults to a GET with no body.
			this(max_age, cacheMode, cacheLevel, "GET", null);
		}
		
		/**
		 * Defaults to GET, HIT_RUN and CACHE_NORMAL; body and headers stay null until set.
		 */
		public RequestInfo(Integer max_age) {
			this.max_age = max_age;
			method = "GET"; 
			cacheMode = CacheModes.HIT_RUN; 
			cacheLevel = CACHE_NORMAL;
		}
		public RequestInfo(Integer max_age, CacheModes cacheMode, int cacheLevel, String method, Object body) {
			this.max_age = max_age;
			this.cacheMode = cacheMode;
			this.cacheLevel = cacheLevel;
			this.method = method;
			this.body = body;
		}
		
		/**
		 * The header map is created on first use, so headers stays null when no header was ever
		 * added.
		 */
		public RequestInfo addHeader(String name, String value) {
			if(headers == null)
				headers = new HashMap<String, String>(1);
			
			headers.put(name, value);

			return this;
		}
		
		/**
		 * When no headers exist yet, the given map itself is kept, not a copy, so later addHeader
		 * calls write into it. Otherwise its entries are merged, and a null map changes nothing.
		 */
		public RequestInfo setHeaders(Map<String, String> headers) {
			if(this.headers == null) 
				this.headers = headers; 
			else if(headers != null)
				this.headers.putAll(headers);

			return this;
		}
		
		/**
		 * Stays 0.0 unless setPriority is called.
		 */
		public double priority;
		
		public RequestInfo setPriority(double priority) {
			this.priority = priority;
			return this;
		}
		public String body_boundary;
		
		public RequestInfo setBodyBoundary(String body_boundary) {
			this.body_boundary = body_boundary;
			return this;
		}
	}
	
	/**
	 * The constructor leaves max_age null and priority 0.0; headers follow the same rules as
	 * RequestInfo.
	 */
	public class FileRequestInfo {
		public String category;
		public Map<String,String> headers;
		public Integer max_age;
		public CacheModes cacheMode;
		public int cacheLevel;
		
		public FileRequestInfo(CacheModes cacheMode, int cacheLevel, String category) {
			// Header map is created on first use, as in RequestInfo.
			this.cacheLevel = cacheLevel; this.cacheMode = cacheMode; this.category = category;
		}
		
		public FileRequestInfo addHeader(String name, String value) {
			if(headers == null)
				headers = new HashMap<String, String>(1);
			
			headers.put(name, value);

			return this;
		}
		
		/**
		 * Keeps the given map when none exists, otherwise merges into the existing one.
		 */
		public FileRequestInfo setHeaders(Map<String, String> headers) {
			if(this.headers == null) 
				this.headers = headers; 
			else if(headers != null)
				this.headers.putAll(headers);

			return this;
		}
		
		public double priority;
		
		public FileRequestInfo setPriority(double priority) {
			this.priority = priority;
			return this;
		}
	}
	
	/**
	 * fromCache and unchanged default to false, and expires to null, unless the producer sets
	 * them.
	 */
	public class DownloadResult<T> {
		public String url;
		public String contentUrl;
		public Integer expires;
		public boolean fromCache, unchanged;
		public T result;
	}
	
	public class CachedContent {
		public Object content;
		public long expireDate;
	}
	
	/**
	 * Download listener that retrieves {@link DownloadResult} instances.
	 */
	interface IDownloadListener<T> {
		/**
		 * Called when a download completes. (Successful here. Errors @see {@link #downloadError(UrlDownloadInfo, Exception)})
		 * @param download The download result.
		 */
		boolean downloadComplete(DownloadResult<T> download);
		
		/**
		 * Called if a download has failed.
		 * @param download
		 * @param ex
		 */
		void downloadError(UrlDownloadInfo<T> download, Exception ex);
	}
	
	/**
	 * Downloads a file (from network or cache).
	 * @param url Url of the file.
	 */
	Cancelable downloadFileAsync(final String url, final FileRequestInfo info, final IDownloadListener<File> listener);
	
	/**
	 * Downloads content (from network or cache).
	 * @param url the url at which to download.
	 * @param listener the listener to wait for callback.
	 */
	Cancelable downloadContentAsync(final String url, final RequestInfo info, final IDownloadListener<Object> listener);
	
	public CachedContent getCachedInstance(String url);

	/**
	 * url is fixed at construction; the last-good fields stay null until filled.
	 */
	public class UrlDownloadInfo<T> {
		public UrlDownloadInfo(String url) {
			super();
			this.url = url;
		}
		public final String url;
		public Integer lastGoodMaxAge;
		public T lastGoodResult;
		public boolean existsInCache;
	}
}
