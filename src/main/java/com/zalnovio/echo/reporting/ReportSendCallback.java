/*
 * Handles the result of sending one report bucket. On success it marks the bucket as sent in the
 * tracker and may ask the error handler to look at its queue. On failure it logs the error and
 * passes the bucket to the error handler.
 */
package com.zalnovio.echo.reporting;

import com.zalnovio.echo.Callback;
import com.zalnovio.echo.Logger;

import org.json.JSONObject;

class ReportSendCallback implements Callback<JSONObject> {
    final SendManager sendManager;
    final ReportBucket bucket;
    ReportSendCallback(SendManager sendManager, ReportBucket bucket) {
        this.sendManager = sendManager;
        this.bucket = bucket;
    }

    @Override
    public void callback(JSONObject result) {
        sendManager.tracker.onReportSentSuccessfully(bucket);
        // The error queue is checked when there is no success handler, or when the handler returns
        // false.
        if (sendManager.successfulHandler == null || !sendManager.successfulHandler.onSendSuccessful())
            sendManager.errorHandler.checkErrorQueue();
    }

    @Override
    public void error(Throwable e) {
        Logger.e(e);
        sendManager.errorHandler.handleError(bucket);
    }
}
