/*
 * Timer callback for ErrorRescheduler. When the timer fires it runs the task; a scheduling error
 * counts as another failure and schedules again with a longer delay.
 */
package com.zalnovio.echo.scheduling;

import com.zalnovio.echo.Callback;

class RescheduleCallback implements Callback<Object> {
    final ErrorRescheduler rescheduler;

    RescheduleCallback(ErrorRescheduler parent) {
        this.rescheduler = parent;
    }

    @Override
    public void callback(Object result) {
        rescheduler.runnable.run();
    }

    @Override
    public void error(Throwable e) {
        rescheduler.error();
    }
}
