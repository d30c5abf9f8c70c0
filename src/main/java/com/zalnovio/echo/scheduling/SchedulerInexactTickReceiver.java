/*
 * Receives the alarm broadcast of one SchedulerInexact, records when the next repeat is expected,
 * then runs its tick task.
 */
package com.zalnovio.echo.scheduling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalnovio.echo.logging.LogHelper;

/**
 * Receiver for a specific inexact schedule
 *
 */
class SchedulerInexactTickReceiver extends BroadcastReceiver{

	final SchedulerInexact inexact;
	
	SchedulerInexactTickReceiver(SchedulerInexact inexact){
		this.inexact = inexact;
	}
	
	   @Override
	    public void onReceive(Context context, Intent intent) {
		   
		   // run the tick only for this scheduler's action
		   if(this.inexact.ALARM_ACTION.equals(intent.getAction())){
			   LogHelper.d(4, "Tick for %s,(%dms difference)", this.inexact.ALARM_ACTION, System.currentTimeMillis() - this.inexact.nextSchedule);
			   // The next tick is expected after the phased repeat interval; for example, outside
			   // DEV mode a 5-minute interval repeats every 15 minutes, so nextSchedule becomes
			   // now plus 15 minutes.
			   this.inexact.nextSchedule = System.currentTimeMillis() + SchedulerInexact.phaseTick(this.inexact.currIntervalInMilliseconds);
			   inexact.onTick.run();      
		   }
	    }
}
