/*
 * Sends report buckets as JSON to the service key through one shared requester. Each bucket's send
 * is wrapped twice: a ReportSendCallback sends the outcome to the tracker and error handler, and a
 * SendManagerResultCallback unwraps the network result for it. Building a SendManager creates its
 * ErrorHandler and runs that handler's startup sweep at once.
 */
package com.zalnovio.echo.reporting;

import com.zalnovio.echo.Callback;
import com.zalnovio.echo.Logger;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.network.IRequestManager;
import com.zalnovio.echo.network.Requester;

import org.json.JSONObject;

public class SendManager {
    public final static Integer ACTIONS_PER_BULK = 5;
    /**
     * This is looked up once, when the class is first initialised, so IRequestManager must already
     * be registered with ServiceLocator before any SendManager is touched.
     */
    final static Requester REQUESTER = ServiceLocator.getService(IRequestManager.class).getRescheduling(false);

    private final String SERVICE_KEY;
    final ErrorHandler errorHandler;

    final ReportTracker tracker;
    OnSendSuccessfulHandler successfulHandler;

    public SendManager(ReportTracker tracker, String service_key, OnSendSuccessfulHandler successfulHandler) {
        this.tracker = tracker;
        this.successfulHandler = successfulHandler;
        SERVICE_KEY = service_key;
        errorHandler = new ErrorHandler(tracker, this, SERVICE_KEY);
        // The sweep runs inside the constructor, after errorHandler is assigned, so it works on a
        // manager whose fields are all set.
        errorHandler.startupSweep();
    }

    private void send(JSONObject report, Callback<JSONObject> callback) {
        Logger.i(String.format("Reports: Sending: %s", report.toString()));
        // The NetworkResult wrapper turns the requester's result into the plain JSONObject, or
        // into a wrapped exception, before the given callback sees it.
        REQUESTER.json(SERVICE_KEY, report, new SendManagerResultCallback(callback));
    }

    public void sendAndHandleResult(ReportBucket bucket) {
        this.send(bucket.getReport(), new ReportSendCallback(this, bucket));
    }

    interface OnSendSuccessfulHandler {
        /**
         * @return Return false if you want the error queue to be checked after a successful send
         */
        boolean onSendSuccessful();
    }
}
