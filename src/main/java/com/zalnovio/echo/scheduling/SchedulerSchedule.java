/*
 * Holds one Scheduler alarm with its creation time and delay, from which isOnTime judges whether
 * the alarm fired on time.
 */
package com.zalnovio.echo.scheduling;

import android.app.PendingIntent;

import com.zalnovio.echo.Callback;

import java.util.UUID;

/**
 * Wrapper class for a schedule
 */
class SchedulerSchedule{
    public Object state;
    public Callback<Object> callback;
    public UUID id;
    public String tag;
    public long creationTime;
    public long triggerIntervalInMilliseconds;
    public IScheduler.Level level;
    public PendingIntent pendingIntent;
    
    public long scheduledTime() {
    	return this.creationTime + this.triggerIntervalInMilliseconds;
    }
    
    public boolean isOnTime(long tolerance) {
    	long now = System.currentTimeMillis();
    	// Early and late firings count alike: created at 0 with delay 5000 and checked at 6500
    	// gives 1500, which is beyond a tolerance of 1000.
    	long chasm = Math.abs(now - scheduledTime());
    	return chasm <= tolerance;
    }
    
    public String toString(){
    	return String.format("%s (%s)", tag, id);
    }
}
