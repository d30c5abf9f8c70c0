package com.zalnovio.echo.scheduling;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalnovio.echo.Callback;
import com.zalnovio.echo.IContextProvider;
import com.zalnovio.echo.Logger;
import com.zalnovio.echo.SafeHandler;
import com.zalnovio.echo.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class uses the AlarmManager to allow creation of timers in
 * android.
 */
public class Scheduler implements IScheduler {

    /**
     * Request code for the next pending intent, incremented for each schedule.
     */
    private final AtomicInteger mRequestCode = new AtomicInteger(100);
    
    private Context mContext;
    private final AlarmManager mAlarmMgr;
    private final AlarmReceiver mReceiver;

    /**
     * Static map shared by every Scheduler instance and guarded by locker. The static callback()
     * looks ids up here.
     */
    private static final HashMap<UUID, SchedulerSchedule> mSchedules = new HashMap<UUID, SchedulerSchedule>();

    /**
     * One action for all alarms. The schedule id travels in the intent extra.
     */
    public static final String ALARM_ACTION = Scheduler.class.getName() + ".ALARM";
    private static final Object locker = new Object();
    /**
     * A General schedule firing more than 1000 ms away from its due time is treated as fired from
     * a wakeup.
     */
    private static long THRESHOLD = 1000;
    /**
     * Delay in ms applied to those late General schedules.
     */
    private static long WAKEUP_DELAY = 2000;


    public Scheduler() {
        IContextProvider cp = ServiceLocator.getService(IContextProvider.class);
        mContext = cp.getContext().getApplicationContext();
        mAlarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mReceiver = new AlarmReceiver(this);
        mContext.registerReceiver(mReceiver, new IntentFilter(ALARM_ACTION));
        
        // listen for timezone-changed & time set of the current system
        IntentFilter timezoneChanged = new IntentFilter();
        timezoneChanged.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        timezoneChanged.addAction(Intent.ACTION_TIME_CHANGED);
        // On a clock or time zone change, every pending schedule fires at once (see
        // rescheduleAll).
        mContext.registerReceiver(new SchedulerTimeChangeReceiver(this), timezoneChanged);
    }
    
    /**
     * Executed when the clock or the time zone has been changed. Fires the callbacks of all
     * the current schedules.
     */
    void rescheduleAll(){
    	Logger.i("Scheduling: Clock change, need to reschedule all");
    	List<UUID> ids = new ArrayList<UUID>(mSchedules.size());
    	
    	// push all the ids (with a lock) to a different list, then iterate through it. This is to prevent trying to 
    	// modify the hashmap from different threads while the callbacks remove their schedules.
    	synchronized(locker){
    		for(UUID id : mSchedules.keySet()){
    			ids.add(id);
    		} 
    	}
    	
    	// Each callback() removes its id from the map. The AlarmManager alarm stays set, and when
    	// it fires later the id is gone and only gets logged.
    	for(UUID id : ids){
	    	try{
	    		callback(id);
	    	}
	    	
	    	catch(Exception ex){
	    		// A failing callback doesn't stop the remaining ones.
	    		Logger.e(ex);
	    	}
    	}
    	
    	Logger.i("Scheduling: Clock change, all items rescheduled");

    }

    protected void finalize() throws Throwable {
        mContext.unregisterReceiver(mReceiver);
        super.finalize();
    }

    /**
     * Time to call the callback.
     * 
     * @param id
     *            Identifier of the schedule.
     */
    public static void callback(UUID id) {
        SchedulerSchedule schedule = null;
        
        // if the schedule doesn't exist, it was maybe already called or canceled during the time
        // of the onReceive. In that case, skip it.
        synchronized(locker){
	        // Lookup and removal happen under one lock, so each schedule fires at most once even
	        // when an alarm and rescheduleAll race.
	        if (mSchedules.containsKey(id)) {
	            schedule = mSchedules.get(id);
	            mSchedules.remove(id);
	        } 
        }
        
    	if(schedule != null){
    		
            Logger.d("Scheduling: found %s (id:%s) ", schedule.tag, id);

    		Callback<Object> callback = schedule.callback;

    		try{
                if (callback == null) {
                    Logger.w("Scheduling: callback does not exist");
                    return;
                } 
                
                /*
                 * A general schedule that fires off its time (e.g. from a wakeup) is delayed by WAKEUP_DELAY,
                 * any other schedule is called right away.
                 */
                else if (schedule.level != IScheduler.Level.General || schedule.isOnTime(THRESHOLD) ) 
                    callback.callback(schedule.state);
                
                else {
                    Logger.d("Scheduling: Schedule fired from wakeup... delay execution");
                        // A delayed run happens on SafeHandler; anything it throws does not reach
                        // callback.error.
                        SafeHandler.postDelayed(new SchedulerDelayedCallback(callback, schedule), WAKEUP_DELAY);
                }         
            } catch (Throwable e) {
                Logger.e(e);
                Logger.d("Scheduling: Scheduler error " + e.toString());
                // Only Exceptions reach callback.error; other Throwables are only logged.
                if (e instanceof Exception && callback != null) {
                    callback.error((Exception) e);
                }
            }
    	}
    	else{
    		Logger.d("Scheduling: unable to find id " + id);
    	}

    }

    public UUID schedule(final IScheduler.Level level, final long triggerIntervalInMilliseconds, 
			Object state, final Callback<Object> callback) {
		// callback.toString() becomes the tag, so callback must be non-null.
		return this.schedule(level, triggerIntervalInMilliseconds, state, callback.toString(), callback);
	}

    /**
     * Instantiate an alarm.
     * 
     * @param level
     *            Alarm type.
     * @param triggerIntervalInMilliseconds
     *            Time to the next alarm.
     * @param callback
     *            Callback will get called when the alarm occurred.
     * @return A UUID representing the alarm. The user can use it inoder to
     *         cancel timers.
     */
    public UUID schedule(final IScheduler.Level level, final long triggerIntervalInMilliseconds, 
			Object state, String tag, final Callback<Object> callback) {
        // No_Schedule creates nothing and returns null, so callers must accept a null id.
        if (level == IScheduler.Level.No_Schedule) {
            return null;
        }
        
        try {
            SchedulerSchedule schedule = new SchedulerSchedule();
            schedule.tag = tag;
            schedule.callback = callback;
            schedule.level = level;
            schedule.state = state;
            schedule.id = UUID.randomUUID();
            schedule.triggerIntervalInMilliseconds = triggerIntervalInMilliseconds;
            schedule.creationTime = System.currentTimeMillis();
            
            // add the schedule to the hashmap & release the lock
            synchronized(locker){
            	// The map entry exists before the alarm is set, so an alarm never fires for an
            	// unknown new id.
            	mSchedules.put(schedule.id, schedule);
            }
            
            /**
             * The intent will contain the id, the reviever will use it for
             * firing the timer.
             */
            Intent intent = new Intent(ALARM_ACTION);
            intent.putExtra(AlarmReceiver.EXTRA_SCHEDULE_ID, schedule.id.toString());
            // A new request code per schedule keeps PendingIntents distinct. With a shared code,
            // each set() would replace the previous alarm and its extra.
            schedule.pendingIntent = PendingIntent.getBroadcast(mContext, mRequestCode.incrementAndGet(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // make sure there is at least 1 ms
            int alarmType = level == IScheduler.Level.Critical ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC;
            // Only Critical wakes the device; RTC alarms wait until it is awake. Zero or negative
            // intervals become 1 ms. The trigger time is wall-clock.
            long triggerAtTime = System.currentTimeMillis() + Math.max(1, triggerIntervalInMilliseconds);

            mAlarmMgr.set(alarmType, triggerAtTime, schedule.pendingIntent);
            Logger.d("Scheduling: count is " + mSchedules.size() + ". adding id:  " + schedule.id + " by " + tag + " timer: " + String.valueOf(triggerIntervalInMilliseconds) + "ms");
            return schedule.id;
        } catch (Exception e) {
            Logger.e(e);
            callback.error(e);
            return null;
        }
    }

    /**
     * Cancels an existing alarm.
     * 
     * @param id
     *            Identifier.
     */
    public void cancel(UUID id) {
    	
    	synchronized(locker){
    		
	        // Unknown or already-fired ids are ignored.
	        SchedulerSchedule schedule = mSchedules.get(id);
	        mSchedules.remove(id);
	
	        if (schedule != null) {
	            mAlarmMgr.cancel(schedule.pendingIntent);
	        }
    	}
    }

    /**
     * Receives ALARM_ACTION broadcasts and hands the id to a new thread.
     */
    public static class AlarmReceiver extends BroadcastReceiver {
    	final Scheduler scheduler;

    	public static final String EXTRA_SCHEDULE_ID = "AlarmAction";
        
    	public AlarmReceiver(Scheduler scheduler){
    		this.scheduler = scheduler;
    	}
    	
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.i("Received alarm from scheduler");
            UUID id;
            try {
                id = UUID.fromString(intent.getStringExtra(EXTRA_SCHEDULE_ID));
            } catch (RuntimeException e) {
                // No id or a malformed one: not one of this scheduler's alarms.
                return;
            }

            // run the callback on a separate thread
            (new SchedulerAlarmThread(id)).start();
        }
    }
}
