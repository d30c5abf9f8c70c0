/*
 * On each inexact-alarm tick, runs the network schedules with NetworkScheduler.THRESHOLD, so any
 * schedules due within that window run in one batch.
 */
package com.zalnovio.echo.scheduling;

import com.zalnovio.echo.logging.LogHelper;

class NetworkSchedulerTickTask implements Runnable{
		
	final NetworkScheduler scheduler;
	
	NetworkSchedulerTickTask(NetworkScheduler scheduler){
		this.scheduler = scheduler;
	}
	
	@Override
	public void run() {
		LogHelper.d(1, "Scheduling: [Network]Received tick, running schedules");
		scheduler.runNetworkSchedules(NetworkScheduler.THRESHOLD);
	}
}
