/*
 * Extends QueueRequester so that JSON object and JSON array requests can be issued again on a
 * schedule. Each create override builds a CancelableRunnable that repeats the call through json or
 * jsonArray, and wraps the caller's callback in a ReschedulingNetworkCallback with that runnable
 * as its executor. The superclass then builds the underlying request with the wrapper. The caller
 * gets back a SimpleReschedulingNetworkRequest, which controls the interval and cancellation.
 */
package com.zalnovio.echo.network;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.zalnovio.echo.Callback;
import com.zalnovio.echo.ExtendableCache;
import com.zalnovio.echo.Selector;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReschedulingQueueRequester extends QueueRequester {
    /**
     * Runnable that can be stopped: after cancel, run does nothing, and the last request it
     * started is cancelled.
     */
    interface CancelableRunnable extends Runnable {
        void cancel();
    }

    ReschedulingQueueRequester(RequestQueue queue) {
        super(queue);
    }

    /**
     * Hook for the handle returned to callers; override it to supply a different
     * ReschedulingNetworkRequest.
     */
    protected ReschedulingNetworkRequest createRequest(final ReschedulingNetworkCallback callback, final CancelableRunnable cancelableRunnable) {
        return new SimpleReschedulingNetworkRequest(callback, cancelableRunnable);
    }

    @Override
    protected NetworkRequest create(final int method, final String url, final Selector<JSONObject> jsonRequest, final Callback<NetworkResult<JSONObject>> callback) {
        CancelableRunnable cancelableRunnable = new CancelableRunnable() {
            // Request issued by the latest run, kept so that cancel can stop it.
            NetworkRequest request;
            boolean isCanceled;

            @Override
            public void cancel() {
                isCanceled = true;
                if (request != null) {
                    request.cancel();
                }
            }

            @Override
            public void run() {
                // A scheduled run that fires after cancellation issues nothing.
                if (isCanceled) {
                    return;
                }

                // The request is issued again with the caller's own callback, not with the
                // wrapper.
                request = json(method, url, jsonRequest, callback);
            }
        };
        ReschedulingNetworkCallback<JSONObject> reschedulingNetworkCallback = new ReschedulingNetworkCallback<JSONObject>(callback, cancelableRunnable);
        NetworkRequest request = super.create(method, url, jsonRequest, reschedulingNetworkCallback);
        // This must happen before any response arrives, because the wrapper reads the request's
        // URL when it schedules.
        reschedulingNetworkCallback.setRequest(request.getRequest());
        return createRequest(reschedulingNetworkCallback, cancelableRunnable);
    }

    @Override
    public NetworkRequest create(final String url, final Callback<NetworkResult<JSONArray>> callback) {
        CancelableRunnable cancelableRunnable = new CancelableRunnable() {
            NetworkRequest request;
            boolean isCanceled;

            @Override
            public void cancel() {
                isCanceled = true;
                if (request != null) {
                    request.cancel();
                }
            }

            @Override
            public void run() {
                if (isCanceled) {
                    return;
                }

                request = jsonArray(url, callback);
            }
        };
        ReschedulingNetworkCallback<JSONArray> reschedulingNetworkCallback = new ReschedulingNetworkCallback<JSONArray>(callback, cancelableRunnable);
        NetworkRequest request = super.create(url, reschedulingNetworkCallback);
        reschedulingNetworkCallback.setRequest(request.getRequest());
        return createRequest(reschedulingNetworkCallback, cancelableRunnable);
    }

    /**
     * Handle returned to callers; it routes interval changes and cancellation to the wrapper
     * callback and to the runnable.
     */
    class SimpleReschedulingNetworkRequest implements ReschedulingNetworkRequest {
        private final ReschedulingNetworkCallback callback;
        private final CancelableRunnable cancelableRunnable;

        SimpleReschedulingNetworkRequest(ReschedulingNetworkCallback callback, CancelableRunnable cancelableRunnable) {
            this.callback = callback;
            this.cancelableRunnable = cancelableRunnable;
        }

        @Override
        public void setInterval(long milliseconds) {
            callback.setInterval(milliseconds);
        }

        @Override
        public void cancel() {
            // Stops, in this order, the pending scheduled run, the first request, and any request
            // started by a scheduled run.
            callback.cancelSchedule();
            callback.getRequest().cancel();
            if (cancelableRunnable != null) {
                cancelableRunnable.cancel();
            }
        }

        @Override
        public Request getRequest() {
            return callback.getRequest();
        }

        @Override
        public int getExtendTTL() {
            // Returns 0 when the underlying request cannot extend its cache TTL.
            Request request = getRequest();
            if (request instanceof ExtendableCache) {
                return ((ExtendableCache)request).getExtendTTL();
            }
            return 0;
        }

        @Override
        public void setExtendTTL(int ttl) {
            // Ignored for requests that are not ExtendableCache.
            Request request = getRequest();
            if (request instanceof ExtendableCache) {
                ((ExtendableCache)request).setExtendTTL(ttl);
            }
        }

        @Override
        public <T extends NetworkRequest> T as(Class<T> type) {
            // Unchecked cast that ignores type; the caller's assignment throws ClassCastException
            // if this handle is not of the requested type.
            return (T) this;
        }
    }
}
