/*
 * Builds a multipart POST body once, in the constructor, sends it through Volley and parses the
 * reply as a JSON object. The constructor fills an Apache HTTP entity from the Bundle params and
 * the attachments. getBodyContentType and getBody both read that one entity, so the boundary named
 * in the header matches the one in the body. parseNetworkResponse stores the raw response on the
 * shared ResponseListener before deliverResponse passes it the parsed object, so the listener can
 * attach the raw response to its result.
 */
package com.zalnovio.echo.network.volley;

import android.os.Bundle;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.zalnovio.echo.Callback;
import com.zalnovio.echo.Logger;
import com.zalnovio.echo.network.NetworkResult;
import com.zalnovio.echo.network.Requester;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * A POST of a multipart form: every params entry becomes a text field and every attachment a file
 * part named "file", sent with its MIME type. The answer is parsed as a JSON object.
 */
public class MultipartRequest extends Request<JSONObject> {
    private final ResponseListener<JSONObject> responseListener;
    private final HttpEntity entity;

    public MultipartRequest(String url, Callback<NetworkResult<JSONObject>> callback, Bundle params, Requester.Attachment... attachments) {
        // The one ResponseListener serves as Volley's error listener, through super, and as the
        // success listener, through deliverResponse.
        this(url, new ResponseListener<JSONObject>(callback), params, attachments);
    }

    MultipartRequest(String url, ResponseListener<JSONObject> listener, Bundle params, Requester.Attachment... attachments) {
        super(Method.POST, url, listener);
        responseListener = listener;
        MultipartEntityBuilder builder = MultipartEntityBuilder.create()
                .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                .setCharset(Charset.forName("UTF-8"));
        // A null Bundle sends only the attachments. Each value goes through String.valueOf, so an
        // int 5 is sent as "5" and a null value as "null".
        if (params != null) {
            for (String key : params.keySet()) {
                Object value = params.get(key);
                builder.addTextBody(key, String.valueOf(value), ContentType.create("text/plain", "UTF-8"));
            }
        }
        if (attachments != null) {
            for (Requester.Attachment attachment : attachments) {
                // Every attachment uses the same part name "file", so several attachments appear
                // as repeated fields, each with the file's own name.
                builder.addBinaryBody("file", attachment.getFile(),
                        ContentType.create(attachment.getMimeType()), attachment.getFile().getName());
            }
        }
        entity = builder.build();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return JSONObjectRequest.DEVICE_HEADERS;
    }

    @Override
    public String getBodyContentType() {
        // This value carries the boundary the builder generated, so it must come from the same
        // entity that getBody writes.
        return entity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            entity.writeTo(out);
        } catch (IOException e) {
            // On an IOException the error is only logged, and whatever bytes were written before
            // it are returned.
            Logger.e(e);
        }
        return out.toByteArray();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // The raw response is stored before parsing, so it is already set when deliverResponse
        // runs later.
        responseListener.networkResponse = response;
        try {
            // The charset is taken from the Content-Type header, with UTF-8 used when none is
            // named.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Any failure, including malformed JSON, becomes a ParseError that reaches the
            // listener's onErrorResponse.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        responseListener.onResponse(response);
    }
}
