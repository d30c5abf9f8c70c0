/*
 * After a clock or time zone change, restarts one SchedulerInexact's alarm with its current
 * interval, and runs the tick at once if the expected tick has already passed.
 */
package com.zalnovio.echo.scheduling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalnovio.echo.Logger;

/**
 * Timezone & time change receiver of a single inexact scheduler.
 *
 */
class SchedulerInexactTimezoneReceiver extends BroadcastReceiver {
	
	final SchedulerInexact inexact;
		
	SchedulerInexactTimezoneReceiver(SchedulerInexact inexact) {
		this.inexact = inexact;
	}
    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	Logger.w("Timezone changed, rescheduling");
    	
    	// if we were due, run the method
    	boolean due = inexact.getNextSchedule() < System.currentTimeMillis();
    	
    	// Cancelling first clears the active alarm, so scheduleTick still creates a fresh alarm
    	// even though the interval is unchanged.
    	inexact.cancelScheduledTick();
    	inexact.scheduleTick(inexact.currIntervalInMilliseconds);
    	
    	if(due){
        	Logger.w("Timezone changed, running tick");
    		this.inexact.onTick.run();
    	}
    }
}
