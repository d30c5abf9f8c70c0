/*
 * When run, passes the stored result to the callback method of the owning SafeCallback's delegate.
 */
package com.zalnovio.ubrowser;

class ResultRunnable implements Runnable {

    final SafeCallback owner;
    final Object result;

    ResultRunnable(SafeCallback owner, Object result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        owner.delegate.callback(result);
    }
}
