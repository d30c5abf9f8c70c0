/*
 * Creates a new PoolObject of type T on each call.
 */
package com.zalnovio.echo.threading;

public interface PoolObjectFactory<T extends PoolObject> {
    T createPoolObject();
}
