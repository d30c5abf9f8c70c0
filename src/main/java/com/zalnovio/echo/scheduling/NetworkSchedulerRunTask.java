package com.zalnovio.echo.scheduling;

import com.zalnovio.echo.Logger;
import com.zalnovio.echo.logging.LogHelper;

import java.util.Iterator;
import java.util.List;

/**
 * Runs one batch of schedules already removed from the scheduler, in queue order, on the
 * background worker.
 */
class NetworkSchedulerRunTask implements Runnable{

	final List<NetworkSchedule> queuedForRun;
	final boolean wifi;
	
	NetworkSchedulerRunTask(List<NetworkSchedule> networkSchedules, boolean wifi){
		this.queuedForRun = networkSchedules;
		this.wifi = wifi;
	}
	
	@Override
	public void run() {
		
		for(Iterator<NetworkSchedule> iter=queuedForRun.iterator(); iter.hasNext();){
			NetworkSchedule schedule = iter.next();
			// Used only for the log line. The connection type is the one captured when the batch
			// was queued.
			long real = schedule.getTime(wifi);
			
			LogHelper.d(1, "Scheduling: [Network]Running network schedule %s. (Time Offset: %d)", schedule.name, real-System.currentTimeMillis());
			
			// The schedules are no longer in the scheduler, so a failing one must not stop the
			// rest of the batch.
			try {
				schedule.callback.run();
			} catch (Exception e) {
				Logger.e(e);
			}
		}
	}
}
