package com.zalnovio.echo.threading;

import android.os.Handler;

import com.zalnovio.echo.Logger;

/**
 * Runs posted actions on its own looper thread. Every call first blocks until that thread has
 * created the handler; each action then waits on resetEvent before it runs.
 */
public class Worker {

    // Creates a ManualResetEvent. It will acts as a gate to control the race
    // condition between the creation of the worker and the execution of the
    // Post method
    ManualResetEvent ready = new ManualResetEvent(false);

    // Thread that the worker will be run in
    private final Thread thread;

    // Handler bound to the looper of the worker's thread
    Handler handler;

    // Gate that must be open before each posted callback is run
    final ManualResetEvent resetEvent;

    /**
     * Creates a new instance of the Worker class
     * @param name Name to assign the worker's thread
     */
    public Worker(String name) {
        // The gate starts open, so posted actions run without waiting.
        this(name, new ManualResetEvent(true));
    }


    /**
     * An unset resetEvent holds each action on the worker thread until it is set; later actions
     * queue behind it.
     */
    public Worker(String name,  ManualResetEvent resetEvent) {
        thread = new Thread(new LooperRunnable(this));
        this.resetEvent = resetEvent;

        // Fields are assigned before the thread starts, so the looper thread sees resetEvent.
        thread.setName(name);

        // Starts the thread
        thread.start();
    }

    /**
     * Posts an action to the worker
     * @param action
     */
    public void post(Runnable action) {
        ensureReady();
        handler.post(action);
    }

    private void ensureReady() {

        // We need to make sure the worker is ready before dispatching to it
        try {
            ready.waitOne();
        } catch (InterruptedException e) {
            Logger.e(e);
            // The handler may not exist yet: wait on, then keep the interrupt for the caller.
            ensureReady();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Posts an action to the worker in a given amount of msec
     * @param action
     */
    public void postDelayed(Runnable action, long delayMsec) {
        ensureReady();
        handler.postDelayed(action, delayMsec);
    }

    /**
     * Waits for ready like post; only pending posts of this same Runnable are removed.
     */
    public void removeCallbacks(Runnable action) {
        ensureReady();
        handler.removeCallbacks(action);
    }
}
