/*
 * Result through which a callback can set or read the next re-request delay, or stop rescheduling.
 */
package com.zalnovio.echo.network;

public interface ReschedulingNetworkResult<T> extends NetworkResult<T> {
    void setInterval(Long millis);
    Long getInterval();

    void cancelScheduler();
}
