/*
 * Carries a download failure's message text as its body, alongside the exception it wraps.
 * toString appends that exception in parentheses.
 */
package com.zalnovio.echo.network.downloader;

public class DownloadException extends Exception {
	private Exception mOriginalException;
	private String mBody;

	public DownloadException(Exception e, String body) {
		super(body);
		mOriginalException = e;
		mBody = body;
	}

	public Exception getOriginalException() {
		return mOriginalException;
	}

	public String getBody() {
		return mBody;
	}

	@Override
	public String toString() {
		return String.format("%s (%s)", super.toString(),
				mOriginalException);
	}

}
