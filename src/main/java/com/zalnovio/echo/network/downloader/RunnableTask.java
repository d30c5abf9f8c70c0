/*
 * Runs doTask once, unless cancelTask was called before run starts, then passes either the
 * returned exception or one it threw to onDone.
 */
package com.zalnovio.echo.network.downloader;

public abstract class RunnableTask implements Runnable {
    protected volatile boolean isCancelled = false;

    public RunnableTask() {
    }

    protected abstract Exception doTask();
    protected abstract void onDone(Exception ex);

    @Override
    public void run() {
        if( !this.isCancelled ) {
            Exception ex;
            try {
                ex = doTask();
            } catch ( Exception e ) {
                ex = e;
            }
            onDone(ex);
        }
    }

    public void cancelTask() {
        // Checked only at the start of run; a task already inside doTask keeps going.
        this.isCancelled = true;
    }

}
