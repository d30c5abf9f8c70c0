package com.zalnovio.echo.network;

import com.android.volley.NetworkResponse;

/**
 * The result of a success/error/failed (connection) rest call
 * @param <T>
 */
public interface NetworkResult<T> {
	/**
	 * true both for error responses and for failed connections.
	 */
	boolean isError();
	T getResult();
	NetworkResponse getNetworkResponse();
}
