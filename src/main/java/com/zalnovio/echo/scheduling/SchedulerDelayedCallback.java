/*
 * Scheduler.callback posts this when a General-level schedule fires off time; it calls the
 * callback with the schedule's state once WAKEUP_DELAY has passed.
 */
package com.zalnovio.echo.scheduling;

import com.zalnovio.echo.Callback;

final class SchedulerDelayedCallback implements Runnable{
	
	final Callback<Object> callback;
	final SchedulerSchedule schedule;
	
	SchedulerDelayedCallback(Callback<Object> callback, SchedulerSchedule schedule){
		this.callback = callback;
		this.schedule = schedule;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		callback.callback(schedule.state);
	}
}
