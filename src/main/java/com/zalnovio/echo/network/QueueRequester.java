/*
 * Builds Volley JSON object, JSON array and multipart requests, wraps each in a NetworkRequest
 * handle, adds it to the queue given at construction and returns the handle for cancelling. JSON
 * requests pass through createRequest, so a subclass overriding it changes their wrapper; uploads
 * always get a SimpleNetworkRequest.
 */
package com.zalnovio.echo.network;

import android.os.Bundle;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.zalnovio.echo.Callback;
import com.zalnovio.echo.Logger;
import com.zalnovio.echo.Selector;
import com.zalnovio.echo.ExtendableCache;
import com.zalnovio.echo.helpers.PropertyUtils;
import com.zalnovio.echo.network.volley.JSONArrayRequest;
import com.zalnovio.echo.network.volley.JSONObjectRequest;
import com.zalnovio.echo.network.volley.MultipartRequest;

import org.json.JSONArray;
import org.json.JSONObject;

class QueueRequester implements Requester {
	private final RequestQueue queue;
	
	QueueRequester(RequestQueue queue) {
		this.queue = queue;
	}
	
	/**
	 * A simple wrapper around a Volley request. 
	 */
	static class SimpleNetworkRequest implements NetworkRequest {
		final Request request;
		
		SimpleNetworkRequest(Request request) {
			this.request = request;
			// Every wrapped request is marked cacheable, whatever its own default.
			request.setShouldCache(true);
		}

		@Override
		public void cancel() {
			request.cancel();
		}

		@Override
		public int getExtendTTL() {
			// Requests that are not ExtendableCache report 0 here and ignore setExtendTTL.
			return request instanceof ExtendableCache ? ((ExtendableCache) request).getExtendTTL() : 0;
		}

		@Override
		public void setExtendTTL(int ttl) {
			if(request instanceof ExtendableCache)
				((ExtendableCache) request).setExtendTTL(ttl);
		}

		@Override
		public Request getRequest() {
			return request;
		}

		@Override
		public <T extends NetworkRequest> T as(Class<T> cls) {
			// cls is not consulted; a mismatched type fails with ClassCastException where the
			// result is assigned.
			return (T) this;
		}
	}
	
	protected NetworkRequest createRequest(Request request) {
		return new SimpleNetworkRequest(request);
	}
	
	protected NetworkRequest create(int method, String url, Selector<JSONObject> body, final Callback<NetworkResult<JSONObject>> callback) {
		// The selector is evaluated once, here, with no arguments; a null selector gives a null
		// body.
		return createRequest(new JSONObjectRequest(method, url, (body != null) ? body.Select() : null, callback));
	}
	
	protected NetworkRequest create(String url, final Callback<NetworkResult<JSONArray>> callback) {
		return createRequest(new JSONArrayRequest(url, callback));
	}
	
	@Override
	public NetworkRequest json(int method, String url, final JSONObject json, final Callback<NetworkResult<JSONObject>> callback) {
		// Wraps the fixed object in a selector that ignores its arguments and always returns it.
		return json(method, url, new Selector<JSONObject>() {
			@Override
			public JSONObject Select(Object... params) {
				return json;
			}
		}, callback);
	}

	@Override
	public NetworkRequest json(int method, String url, Selector<JSONObject> json, final Callback<NetworkResult<JSONObject>> callback) {
		NetworkRequest request = create(method, url, json, callback);
        // The request is enqueued before the handle is returned, so it may already be running when
        // the caller gets it.
        queue.add(request.getRequest());
        Logger.d("Added %s to request queue", request.getRequest().getUrl());
        return request;
	}

	@Override
	public NetworkRequest json(String url, JSONObject json, Callback<NetworkResult<JSONObject>> callback) {
		// A null body selects GET, anything else POST.
		return json((json == null ? Request.Method.GET : Request.Method.POST), url, json, callback);
	}
	
	@Override
	public NetworkRequest json(String url, final Callback<NetworkResult<JSONObject>> callback) {
		// The cast picks the Selector overload, since a bare null would be ambiguous.
		return json(Request.Method.GET, url, (Selector<JSONObject>) null, callback);
	}
	
	@Override
	public NetworkRequest jsonArray(String url, Callback<NetworkResult<JSONArray>> callback) {
		NetworkRequest request = create(url, callback);
	    queue.add(request.getRequest());
	    Logger.d("Added %s to request queue", request.getRequest().getUrl());
	    return request;
	}
	
	@Override
	public NetworkRequest upload(String url, final Callback<NetworkResult<JSONObject>> callback, Bundle params, Attachment... attachments) {
		NetworkRequest req = new SimpleNetworkRequest(new MultipartRequest(PropertyUtils.formatParams(url, true), callback, params, attachments));
	    Request request = req.getRequest();
	    // 30000 ms initial timeout, 2 retries, backoff multiplier 2: Volley grows the timeout by
	    // timeout times multiplier per retry, so 30 s, then 90 s, then 270 s.
	    request.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 2));
		queue.add(request);
	    Logger.d("Added %s to request queue", req.getRequest().getUrl());
	    return req;
	}
}
