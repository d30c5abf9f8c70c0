/*
 * Request handle whose fallback re-request delay can be set in milliseconds.
 */
package com.zalnovio.echo.network;

public interface ReschedulingNetworkRequest extends NetworkRequest {
    void setInterval(long milliseconds);
}
