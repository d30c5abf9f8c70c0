/*
 * Handle for a queued Volley request: cancelable and cache-TTL-extendable, exposing the request
 * and a cast helper.
 */
package com.zalnovio.echo.network;

import com.android.volley.Request;
import com.zalnovio.echo.Cancelable;
import com.zalnovio.echo.ExtendableCache;

public interface NetworkRequest extends Cancelable, ExtendableCache {
	public Request getRequest();
	<T extends NetworkRequest> T as(Class<T> cls);
}
