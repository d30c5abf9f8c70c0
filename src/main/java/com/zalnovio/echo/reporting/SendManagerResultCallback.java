/*
 * Adapts a callback that takes a NetworkResult to one that takes its payload. On success it passes
 * result.getResult() on. On failure it wraps the error in a new Exception with a "Reports:"
 * message and keeps the original as its cause.
 */
package com.zalnovio.echo.reporting;

import com.zalnovio.echo.network.NetworkResult;

import org.json.JSONObject;

class SendManagerResultCallback implements com.zalnovio.echo.Callback<NetworkResult<JSONObject>> {
    final com.zalnovio.echo.Callback callback;
    SendManagerResultCallback(com.zalnovio.echo.Callback callback) {
        this.callback = callback;
    }

    @Override
    public void callback(NetworkResult<JSONObject> result) {
        callback.callback(result.getResult());
    }

    @Override
    public void error(Throwable e) {
        callback.error(new Exception("Reports: error executing usage service: ", e));
    }
}
