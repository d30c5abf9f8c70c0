/*
 * Runs Scheduler.callback for one alarm id on its own thread, away from onReceive.
 */
package com.zalnovio.echo.scheduling;

import java.util.UUID;

class SchedulerAlarmThread extends Thread{

	final UUID id;
	SchedulerAlarmThread(UUID id){
		this.id = id;
	}
	
    @Override
    public void run() {
        Scheduler.callback(this.id);
    }
}
