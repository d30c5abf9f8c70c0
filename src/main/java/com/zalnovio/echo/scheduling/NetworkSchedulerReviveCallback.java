/*
 * Resumes a network run that was put off while offline, rerunning the schedules with the threshold
 * that run was given.
 */
package com.zalnovio.echo.scheduling;

import com.zalnovio.echo.Callback;
import com.zalnovio.echo.logging.LogHelper;

class NetworkSchedulerReviveCallback implements Callback<Object>{
		
		final NetworkScheduler scheduler;
		final long threshold;
		
		NetworkSchedulerReviveCallback(NetworkScheduler scheduler, long threshold){
			this.scheduler = scheduler;
			this.threshold = threshold;
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.zalnovio.echo.Callback#callback(java.lang.Object)
		 */
		@Override
		public void callback(Object obj) {
			// Cleared before the run so that alignTimer can realign again, and so that a
			// connection that is still missing registers a new revive callback.
			scheduler.pending = false;
			LogHelper.d(1, "Scheduling: [Network]Network revived. running network schedules");
			scheduler.runNetworkSchedules(threshold);
		}

		@Override public void error(Throwable e) {	}
	}
