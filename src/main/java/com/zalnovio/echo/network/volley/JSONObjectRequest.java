/*
 * Volley JSON object request that adds device headers, records the raw network response on its
 * listener and lengthens the cache entry's hard TTL by a configurable amount. The constructor
 * formats the URL and wraps the callback. parseNetworkResponse stores the response and then
 * applies the TTL extension. getHeaders copies the shared header map once per request.
 */
package com.zalnovio.echo.network.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalnovio.echo.Callback;
import com.zalnovio.echo.ExtendableCache;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.device.IDeviceInfo;
import com.zalnovio.echo.helpers.PropertyUtils;
import com.zalnovio.echo.network.NetworkResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JSONObjectRequest extends JsonObjectRequest implements ExtendableCache {
    private final ResponseListener responseListener;
    private Map<String, String> headers;
    private int extendTTL = 0;
    /**
     * Filled when the class loads, which calls ServiceLocator, so IDeviceInfo must be obtainable
     * before this class is first used. The map is public and mutable, and requests copy it when
     * they first read their headers.
     */
    public static final Map<String, String> DEVICE_HEADERS = new HashMap<String, String>();
    static {
        DEVICE_HEADERS.put("x-device", ServiceLocator.getService(IDeviceInfo.class).getDeviceId());
        DEVICE_HEADERS.put("Accept", "application/json");
    }

    @Override
    public int getExtendTTL() {
        return extendTTL;
    }

    @Override
    public void setExtendTTL(int ttl) {
        this.extendTTL = ttl;
    }

    public JSONObjectRequest(int method, String url, JSONObject jsonRequest,
                             Callback<NetworkResult<JSONObject>> callback) {
        this(method, PropertyUtils.formatParams(url, true), jsonRequest, new ResponseListener<JSONObject>(callback));
    }

    JSONObjectRequest(int method, String url, JSONObject jsonRequest,
                             ResponseListener<JSONObject> callback) {
        super(method, url, jsonRequest, callback, callback);
        responseListener = callback;
    }

    /**
     * Adds extendTTL milliseconds to the hard TTL only; a missing response or cache entry is
     * passed through unchanged.
     */
    Response<JSONObject> fixResponse(Response<JSONObject> response) {
        if (response != null && response.cacheEntry != null) {
            response.cacheEntry.ttl += extendTTL;
        }

        return response;
    }


    @Override
    public Map<String, String> getHeaders() {
        // Copied lazily on first call, so changes to DEVICE_HEADERS made after that do not reach
        // this request, and edits to this map do not leak into other requests.
        if (headers == null) {
            headers = new HashMap<String, String>(DEVICE_HEADERS);
        }

        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // Set before parsing so the listener still has the raw response when parsing fails.
        responseListener.networkResponse = response;
        return fixResponse(super.parseNetworkResponse(response));
    }
}
