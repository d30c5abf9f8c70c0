/*
 * When run, passes the stored throwable to the error method of the owning SafeCallback's delegate.
 */
package com.zalnovio.ubrowser;

class ErrorRunnable implements Runnable {

    final SafeCallback owner;
    final Throwable throwable;

    ErrorRunnable(SafeCallback owner, Throwable throwable) {
        this.owner = owner;
        this.throwable = throwable;
    }

    @Override
    public void run() {
        owner.delegate.error(throwable);
    }
}
