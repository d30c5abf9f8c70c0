package com.zalnovio.echo.threading;

import android.os.Looper;

class LooperRunnable implements Runnable {

    final Worker worker;

    LooperRunnable(Worker worker) {
        this.worker = worker;
    }

    /**
     * The handler must be created after prepare to bind this thread's looper. Ready is set before
     * loop, which does not return.
     */
    public void run() {

        // Creates a new Looper in the context of the thread
        // The looper will be use by the worker to accept actions to be
        // executed
        Looper.prepare();

        worker.handler = new ResetEventHandler(this);

        // Sets the worker as ready to accept actions
        worker.ready.set();

        // Starts the looper
        Looper.loop();
    }
}
