/*
 * Volley JSON array request that sends one listener both success and error callbacks, records the
 * raw network response on that listener, and adds a configurable extra to the cache entry's hard
 * TTL.
 */
package com.zalnovio.echo.network.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.zalnovio.echo.Callback;
import com.zalnovio.echo.ExtendableCache;
import com.zalnovio.echo.helpers.PropertyUtils;
import com.zalnovio.echo.network.NetworkResult;

import org.json.JSONArray;

public class JSONArrayRequest extends JsonArrayRequest implements ExtendableCache {
    private final ResponseListener responseListener;
    /**
     * Added in milliseconds to cacheEntry.ttl, an epoch-millisecond time; 0 leaves it unchanged.
     */
    private int extendTTL = 0;

    @Override
    public int getExtendTTL() {
        return extendTTL;
    }

    @Override
    public void setExtendTTL(int ttl) {
        this.extendTTL = ttl;
    }

    public JSONArrayRequest(String url, Callback<NetworkResult<JSONArray>> callback) {
        // The URL passes through PropertyUtils.formatParams before it is sent, and the callback is
        // wrapped so that a single ResponseListener serves as both the success and the error
        // listener.
        this(PropertyUtils.formatParams(url), new ResponseListener<JSONArray>(callback));
    }

    JSONArrayRequest(String url, ResponseListener<JSONArray> callback) {
        super(url, callback, callback);
        responseListener = callback;
    }

    Response<JSONArray> fixResponse(Response<JSONArray> response) {
        if (response != null && response.cacheEntry != null) {
            // Only the hard TTL moves, e.g. extendTTL 30000 keeps the entry 30 s longer, while
            // softTtl stays the same.
            response.cacheEntry.ttl += extendTTL;
        }

        return response;
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        // Stored before parsing, so the listener holds the raw response even if parsing fails.
        responseListener.networkResponse = response;
        return fixResponse(super.parseNetworkResponse(response));
    }

}
