/*
 * Does nothing; Common uses it as the no-op cancel action.
 */
package com.zalnovio.ubrowser;

final class EmptyRunnable implements Runnable {

    @Override
    public void run() {

    }
}
