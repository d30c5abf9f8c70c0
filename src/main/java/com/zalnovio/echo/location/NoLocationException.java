/*
 * Checked error that LocationManager passes to location callbacks that cannot get a fix.
 */
package com.zalnovio.echo.location;

public class NoLocationException extends Exception {

	public NoLocationException() {
	}

	public NoLocationException(String detailMessage) {
		super(detailMessage);
	}

}
