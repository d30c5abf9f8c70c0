/*
 * Wraps a result callback so that, after a result is delivered, the same request can be run again
 * later through the INetworkScheduler service. Each result reaches the inner callback as a
 * ResultWrapper, which lets that callback choose the delay or stop rescheduling. Otherwise the
 * delay comes from the response's cache headers or from the fixed interval. setRequest must be
 * called before any result arrives, because scheduling reads the request's URL.
 */
package com.zalnovio.echo.network;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.zalnovio.echo.Callback;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.scheduling.INetworkScheduler;

import java.util.UUID;

public class ReschedulingNetworkCallback<T> implements Callback<NetworkResult<T>> {
    private final Callback<NetworkResult<T>> callback;
    private final Runnable executor;

    /**
     * Fallback delay in milliseconds, used when neither the callback nor fresh cache headers give
     * one; null means no fallback.
     */
    Long interval;

    private UUID schedulingId;

    /**
     * Cleared by cancelSchedule; while it is false, schedule books nothing.
     */
    private boolean schedule = true;
    /**
     * When true, a Volley error is also passed through callback as an error result, so that it can
     * drive rescheduling.
     */
    private boolean resultOnError;

    private Request<T> request;

    public ReschedulingNetworkCallback(final Callback<NetworkResult<T>> callback, final Runnable executor) {
        this.callback = callback;
        this.executor = executor;
    }

    public void setResultOnError(boolean resultOnError) {
        this.resultOnError = resultOnError;
    }

    public ReschedulingNetworkCallback<T> setRequest(Request<T> request) {
        this.request = request;
        return this;
    }

    public Request<T> getRequest() {
        return request;
    }

    public void setInterval(final long interval) {
        this.interval = interval;
    }

    /**
     * Books the executor to run after the wrapper's interval; a null, zero or negative interval
     * books nothing, for example a soft TTL that has already passed.
     */
    void schedule(final ResultWrapper resultWrapper) {
        if (schedule) {
            // Drops any pending run so that at most one is booked per instance; this also clears
            // the schedule flag.
            cancelSchedule();
            Long interval = resultWrapper.getInterval();
            if (interval != null && interval > 0) {
                schedulingId = ServiceLocator.getService(INetworkScheduler.class).schedule(interval, String.format("Reschedule for %s", request.getUrl()), executor);
            }
       }
    }

    public void cancelSchedule() {
        schedule = false;
        ServiceLocator.getService(INetworkScheduler.class).cancel(schedulingId);
        schedulingId = null;
    }

    @Override
    public void callback(NetworkResult<T> result) {
        ResultWrapper resultWrapper = new ResultWrapper(result);
        // The inner callback runs before schedule, so any setInterval or cancelScheduler call it
        // makes on the wrapper takes effect.
        callback.callback(resultWrapper);
        schedule(resultWrapper);
    }

    @Override
    public void error(final Throwable e) {
        callback.error(e);

        // The inner callback has already received the error; with resultOnError set, it also gets
        // a synthetic result with a null value and the error's network response.
        if (resultOnError && e instanceof VolleyError) {
            callback(new NetworkResult<T>() {
                @Override
                public T getResult() {
                    return null;
                }

                @Override
                public NetworkResponse getNetworkResponse() {
                    return ((VolleyError)e).networkResponse;
                }

                @Override
                public boolean isError() {
                    return true;
                }
            });
        }
    }

    /**
     * Forwards the result data to the wrapped result and adds a per-result delay override and a
     * cancel hook.
     */
    class ResultWrapper implements ReschedulingNetworkResult<T> {
        final NetworkResult<T> result;
        Long interval;

        ResultWrapper(NetworkResult<T> result) {
            this.result = result;
        }

        @Override
        public void setInterval(Long interval) {
            this.interval = interval;
        }

        @Override
        public Long getInterval() {
            // An interval set by the inner callback takes priority over the other sources.
            if (interval != null) {
                return interval;
            }

            // Derive the delay from the response cache headers, else fall back to the callback's interval
            Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(getNetworkResponse());
            if (entry != null && !entry.isExpired()) {
                // For example, a softTtl 30000 ms ahead of now gives a 30000 ms delay.
                return entry.softTtl - System.currentTimeMillis();
            } else {
                return ReschedulingNetworkCallback.this.interval;
            }
        }

        @Override
        public void cancelScheduler() {
            ReschedulingNetworkCallback.this.cancelSchedule();
        }

        @Override
        public T getResult() {
            return result.getResult();
        }

        @Override
        public NetworkResponse getNetworkResponse() {
            return result.getNetworkResponse();
        }

        @Override
        public boolean isError() {
            return result.isError();
        }
    }
}
