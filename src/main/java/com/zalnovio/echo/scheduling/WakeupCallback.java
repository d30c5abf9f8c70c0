/*
 * Wakeup timer callback for ConnectionScheduler: when it fires it calls testWakeup, and it ignores
 * errors.
 */
package com.zalnovio.echo.scheduling;

import com.zalnovio.echo.Callback;

class WakeupCallback implements Callback<Object> {
    final ConnectionScheduler scheduler;
    WakeupCallback(ConnectionScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void callback(Object result) {
        scheduler.testWakeup();
    }

    @Override
    public void error(Throwable e) {}
}
