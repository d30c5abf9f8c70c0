/*
 * Declares no-argument set-up and tear-down hooks for pooled objects.
 */
package com.zalnovio.echo.threading;

public interface PoolObject {

    void initializePoolObject();

    void finalizePoolObject();

}
