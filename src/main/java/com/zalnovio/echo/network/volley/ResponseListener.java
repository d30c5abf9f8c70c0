package com.zalnovio.echo.network.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalnovio.echo.Callback;
import com.zalnovio.echo.network.NetworkResult;

/**
 * Serves a request as both its success and error listener and hands the outcome to a Callback.
 * The request stores the raw response in networkResponse while parsing, so the result carries it.
 */
public class ResponseListener<T> implements Response.Listener<T>, Response.ErrorListener {
    private final Callback<NetworkResult<T>> callback;
    NetworkResponse networkResponse;

    public ResponseListener(Callback<NetworkResult<T>> callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(final T response) {
        final NetworkResponse raw = networkResponse;
        callback.callback(new NetworkResult<T>() {
            @Override
            public boolean isError() {
                return false;
            }

            @Override
            public T getResult() {
                return response;
            }

            @Override
            public NetworkResponse getNetworkResponse() {
                return raw;
            }
        });
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        callback.error(error);
    }
}
