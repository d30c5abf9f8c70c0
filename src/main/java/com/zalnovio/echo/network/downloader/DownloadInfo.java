/*
 * Holds state shared by cached downloads, such as URL, validators, lifetime and flags. Subclasses
 * define existence, validity and seconds until expiry.
 */
package com.zalnovio.echo.network.downloader;

import java.util.Map;

public abstract class DownloadInfo {

	public String url;
	
	public long downloadDate;
	public String etag;
	public String contentLocation;
	public int cacheLevel;
	public boolean unchanged;
	public Map<String, String> headers;
	public Integer max_age;
	public boolean networkFetch;
	public abstract boolean exists();
	public abstract boolean isValid();
	public abstract Integer expiresIn();
}
