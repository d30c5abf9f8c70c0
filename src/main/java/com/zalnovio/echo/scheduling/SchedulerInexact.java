package com.zalnovio.echo.scheduling;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.zalnovio.echo.Constants;
import com.zalnovio.echo.IDisposable;
import com.zalnovio.echo.logging.LogHelper;

import java.util.Random;

/**
 * same as scheduler, except phases to the closest internal time (15 min, 30 min,
 * 1 hour, 12 hours, 1 day).
 * Please keep in mind: scheduleTick schedules the timer.
 * 
 */
public class SchedulerInexact implements IDisposable{

	final BroadcastReceiver timezoneChange;
    final Runnable onTick;
    final private BroadcastReceiver tickReceiver;
    public final String ALARM_ACTION;
    private PendingIntent pendingIntent;
    final private AlarmManager alarmManager;
    private final Context context;
    /**
     * Fixed request code: each instance has at most one tick alarm, and a new PendingIntent with
     * the same code and action updates the previous one.
     */
    private int requestCode = 100;
    
    /**
     * The first scheduleTick always differs from -1 unless -1 is passed, so it cancels and stores
     * the new interval.
     */
    long currIntervalInMilliseconds = -1; /*first time round is -1 => aligns*/
    
    /**
     * Wall-clock ms of the next expected tick. The tick receiver moves it on by the phased
     * interval.
     */
    long nextSchedule; // set whenever tick is scheduled
    
    private boolean timezoneChangeReceiverRegistered = false;

    public SchedulerInexact(Context context, String action, Runnable onTick){
    	this.context = context;
    	// A random suffix in 0..499 keeps receivers of schedulers with the same action apart. Two
    	// instances can still draw the same suffix.
    	this.ALARM_ACTION = action + "." + Integer.toString(new Random().nextInt(500));
    	this.onTick = onTick;
    	this.tickReceiver = new SchedulerInexactTickReceiver(this);
    	this.timezoneChange = new SchedulerInexactTimezoneReceiver(this);
    	this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		context.registerReceiver(tickReceiver, new IntentFilter(this.ALARM_ACTION));
    	
    }
    
    void registerTimezoneChange(){
    	
        // listen for timezone-changed & time set of the current system
        IntentFilter timezoneChanged = new IntentFilter();
        timezoneChanged.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        timezoneChanged.addAction(Intent.ACTION_TIME_CHANGED);
        
        // The flag under this lock stops a double register or unregister. Unregistering a receiver
        // that isn't registered throws IllegalArgumentException.
        synchronized(timezoneChange){
        	if(!timezoneChangeReceiverRegistered){
	            context.registerReceiver(timezoneChange, timezoneChanged);
	            timezoneChangeReceiverRegistered = true;
        	}
        }
        
    }
    
    void unregisterTimezoneChange(){
    	synchronized(timezoneChange){
        	if(timezoneChangeReceiverRegistered){
        		context.unregisterReceiver(timezoneChange);
	            timezoneChangeReceiverRegistered = false;
        	}
        }
    }
    
    public long getNextSchedule(){
    	return nextSchedule;
    }
	
	/**
	 * Returns the Pending intent for the alarm
	 */
	private PendingIntent getPendingIntent(int flags){
		Intent intent = new Intent(this.ALARM_ACTION);
		return PendingIntent.getBroadcast(context, requestCode, intent, flags); 
	}

	public boolean isAlarmActive(){
		// Reflects only this object's own reference. A firing repeating alarm leaves it set; only
		// cancelScheduledTick clears it.
		return pendingIntent != null;
	}

	/**
	 * Phases current interval to closest internal interval
	 */
	static long phaseTick(long interval){		
		// Rounds up to the next bucket: 10 min becomes 15 min, 20 min becomes 30 min, 2 h becomes
		// 12 h. Values of a day or more, and all values in DEV mode, stay as they are.
		if(Constants.MODE != Constants.Mode.DEV){
			if (interval < (15 * 60 * 1000)) {
				LogHelper.d(4, "Scheduling: Phasing to 15 min");
                interval = 15 * 60 * 1000; // 15 min
			}else if (interval < (30 * 60 * 1000)) {
				LogHelper.d(4, "Scheduling: Phasing to 30 min");
	            interval = 30 * 60 * 1000; // 30 min
			}else if (interval < (60 * 60 * 1000)) {   //1 hour
				LogHelper.d(4, "Scheduling: Phasing to 1 hour");
	            interval = 60 * 60 * 1000; // 1 hour
	        } else if (interval < (12 * 60 * 60 * 1000)) {
	        	LogHelper.d(4, "Scheduling: Phasing to half day");
	            interval = 12 * 60 * 60 * 1000; // 12 hours
	        } else if (interval < (24 * 60 * 60 * 1000)) {
	        	LogHelper.d(4, "Scheduling: Phasing to day");
	            interval = 24 * 60 * 60 * 1000; // 1 day
	        }
		}
        return interval;
	}
	
	/**
	 * Schedules next tick. 
	 * Scheduling the same interval again keeps the current alarm.
	 */
	public synchronized void scheduleTick(long interval){
		
		// if a previous schedule was applied, we cancel it and use the new schedule time
		if(interval != this.currIntervalInMilliseconds){
			this.cancelScheduledTick();
			this.currIntervalInMilliseconds = interval;
		}
		
		// in any case (after the reschedule) if the alarm is active - skip additional scheduleTick
		if(!isAlarmActive()){
        	// Only reached when no alarm is active, so an alarm already running keeps its original
        	// phase.
        	pendingIntent = getPendingIntent(PendingIntent.FLAG_UPDATE_CURRENT);
			nextSchedule = System.currentTimeMillis() + interval;
        
			if(Constants.MODE == Constants.Mode.DEV){
				alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,  SystemClock.elapsedRealtime() + interval, phaseTick(interval), pendingIntent);
			}
		
			else{
				// The first tick comes after interval, then roughly every phased interval.
				// ELAPSED_REALTIME neither wakes the device nor moves with clock changes. Example:
				// 10 min gives a first tick at 10 min, then ticks about every 15 min.
				alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,  SystemClock.elapsedRealtime() + interval, phaseTick(interval), pendingIntent);
			}			
        
			// Time change events are only watched while a tick is set.
			registerTimezoneChange();
		}
	}
	
	/**
	 * Cancels scheduled tick (if available)
	 */
	public synchronized void cancelScheduledTick(){
		if(this.pendingIntent != null){
			LogHelper.d(4, "Scheduling: cancel schedule for %s", ALARM_ACTION);
			alarmManager.cancel(pendingIntent);
			pendingIntent = null;
		}
		
		// always make sure we unregister the timezone change from here (this method might be called from other threads besides timezone change)
    	unregisterTimezoneChange();
	}

	/**
	 * Performs a complete cleanup (unregisters from the receivers)
	 */
	@Override
	public synchronized void dispose() {
		LogHelper.d(4, "Scheduling: Disposing Inexact scheduler %s", ALARM_ACTION);
		this.cancelScheduledTick();
		// After disposal this instance receives no ticks. Calling dispose twice would unregister
		// an absent receiver.
		context.unregisterReceiver(this.tickReceiver);
	}
}
