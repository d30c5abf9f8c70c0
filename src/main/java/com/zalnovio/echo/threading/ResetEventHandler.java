/*
 * Runs each posted callback only once the worker's reset event is open, blocking the looper thread
 * until then; exceptions, including a message without a callback, are logged.
 */
package com.zalnovio.echo.threading;

import android.os.Handler;
import android.os.Message;

import com.zalnovio.echo.Logger;

class ResetEventHandler extends Handler {

    final LooperRunnable runnable;

    ResetEventHandler(LooperRunnable relatedRunnable) {
        runnable = relatedRunnable;
    }

    @Override
    public void dispatchMessage(Message msg) {
        try {
            runnable.worker.resetEvent.waitOne();
            msg.getCallback().run();
        } catch (Exception e) {
            Logger.e(e);
        }
    }
}
