/*
 * Wraps a Callback so a result or error goes through SafeHandler.post as a ResultRunnable or
 * ErrorRunnable whenever force is set or the caller is off the main looper; on the main looper
 * without force, the delegate is called directly.
 */
package com.zalnovio.ubrowser;

import android.os.Looper;

import com.zalnovio.echo.Callback;
import com.zalnovio.echo.SafeHandler;

final class SafeCallback implements Callback {

    final boolean force;
    final Callback delegate;

    SafeCallback(boolean force, Callback delegate) {
        this.force = force;
        this.delegate = delegate;
    }

    @Override
    public void callback(Object result) {
        if (force || Looper.myLooper() != Looper.getMainLooper())
            SafeHandler.post(new ResultRunnable(this, result));
        else
            delegate.callback(result);
    }

    @Override
    public void error(Throwable e) {
        if (force || Looper.myLooper() != Looper.getMainLooper())
            SafeHandler.post(new ErrorRunnable(this, e));
        else
            delegate.error(e);
    }
}
