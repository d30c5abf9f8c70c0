/*
 * Relays clock and time zone change broadcasts to Scheduler.rescheduleAll, which fires the
 * callbacks of all current schedules at once.
 */
package com.zalnovio.echo.scheduling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SchedulerTimeChangeReceiver extends BroadcastReceiver {
	
	final Scheduler scheduler;
	
	SchedulerTimeChangeReceiver(Scheduler scheduler){
		this.scheduler = scheduler;
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	scheduler.rescheduleAll();
    }
}
