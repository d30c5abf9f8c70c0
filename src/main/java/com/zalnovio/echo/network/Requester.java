/*
 * Declares the calls for JSON object, JSON array and multipart upload requests. Each call returns
 * a NetworkRequest handle and reports its outcome through a Callback of NetworkResult. Attachment
 * supplies one file and its MIME type for an upload.
 */
package com.zalnovio.echo.network;

import android.os.Bundle;

import com.zalnovio.echo.Callback;
import com.zalnovio.echo.Selector;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

public interface Requester {
    interface Attachment {
        File getFile();

        String getMimeType();
    }

    NetworkRequest jsonArray(String url, Callback<NetworkResult<JSONArray>> callback);
    NetworkRequest json(String url, Callback<NetworkResult<JSONObject>> callback);
    NetworkRequest json(final int method, final String url, final JSONObject jsonRequest, final Callback<NetworkResult<JSONObject>> callback);
    /**
     * Same as the JSONObject variant, but the body is given as a Selector.
     */
    NetworkRequest json(final int method, final String url, final Selector<JSONObject> jsonRequest, final Callback<NetworkResult<JSONObject>> callback);
    NetworkRequest json(String url, JSONObject jsonRequest, Callback<NetworkResult<JSONObject>> callback);

    NetworkRequest upload(final String url, Callback<NetworkResult<JSONObject>> callback, Bundle params, final Attachment... files);
}
