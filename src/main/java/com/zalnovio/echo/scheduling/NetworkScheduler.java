package com.zalnovio.echo.scheduling;

import com.zalnovio.echo.Constants;
import com.zalnovio.echo.IContextProvider;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.events.IEventManager;
import com.zalnovio.echo.logging.LogHelper;
import com.zalnovio.echo.network.IOnConnectionTypeChanged;
import com.zalnovio.echo.threading.IBGWorkerManager;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Should run registered networks calls taking into account the device's network state
 *  - should buffer calls if needed
 *  - should create buckets for the bursts
 *  - should only buffer up to the limit of the first schedule needed
 *  - should delay calls until connection is present
 */
public class NetworkScheduler implements IOnConnectionTypeChanged, INetworkScheduler {

	/**
	 * Source of connection state: hasConnection decides whether a run happens now or is deferred,
	 * and isWifi picks which due time applies.
	 */
	private final IConnectionScheduler connectionScheduler = ServiceLocator.getService(IConnectionScheduler.class);
	
	/**
	 * Kept in wifi due order, ties broken by id (see NetworkSchedule.compareTo). Being a
	 * concurrent set, schedules can be removed while it is being iterated.
	 */
	private final SortedSet<NetworkSchedule> schedules;
	
	/**
	 * Tolerance in ms. A tick runs every schedule due up to 8 minutes (480000 ms) ahead, and
	 * alignTimer keeps the current alarm if it lands within 8 minutes either side of the first
	 * run. It is zero in DEV mode, so only schedules already due run.
	 */
	public static int THRESHOLD = (Constants.MODE == Constants.Mode.DEV ? (0) : 8 * 60 * 1000);  // we might be called on the intersected schedules for 8 minutes
	/**
	 * Scales the relative delay on a non-wifi connection: a 60000 ms schedule becomes due after
	 * 90000 ms.
	 */
	static float MOBILE_MULTIPLIER = 1.5f;																 // by default, a mobile network will be 50% later

	private final SchedulerInexact inexactScheduler;
	private final Runnable tick;
	
	/**
	 * Set when a run was deferred for lack of connection and cleared by
	 * NetworkSchedulerReviveCallback. While it is set, alignTimer leaves the timer alone and later
	 * deferred runs register no extra callback.
	 */
	boolean pending;													// wait until we get the connection available event if pending
	public NetworkScheduler(){
	     schedules = new ConcurrentSkipListSet<NetworkSchedule>();
	     tick = new NetworkSchedulerTickTask(this);
	     // Each tick calls runNetworkSchedules with THRESHOLD. SchedulerInexact adds a random
	     // suffix to the action name.
	     inexactScheduler = new SchedulerInexact( ServiceLocator.getService(IContextProvider.class).getContext().getApplicationContext(), "NETWORK.SCHEDULER.TICK", tick);
	     
	     // connect to the connection type changed event
	     ServiceLocator.getService(IEventManager.class).addEvent(IOnConnectionTypeChanged.class, this, -1);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zalnovio.echo.network.IOnConnectionTypeChanged#onConnectionTypeChanged(boolean)
	 */
	@Override
	public void onConnectionTypeChanged(boolean wifi) {
		LogHelper.d(1, "Scheduling: [Network]Connection type changed (wifi? %s). re-aligning calls", wifi);
		
		printSchedules();
		// Due times depend on the connection type, so run what is already due, then re-align the
		// timer for the new type.
		alignTimer(true);
	}

	
	private void printSchedules(){
		LogHelper.d(1, "Scheduling: [Network]current schedules:");
		
		for(NetworkSchedule schedule : schedules){
			LogHelper.d(1, "Scheduling: [Network]%s, Bursting: %s, scheduled for %s (%dms)", schedule.name, schedule.bursting, new Date(schedule.system_time + schedule.time), schedule.time);
		}
	}
	
	// get the first bursting network call, or the first network call if no bursting is available 
	NetworkSchedule getFirstBursting(){
		// Iteration follows due order, so the first match is the earliest bursting schedule.
		for(NetworkSchedule schedule : schedules){
			if(schedule.bursting){
				return schedule;
			}
		}
		
		// first() throws on an empty set, so callers must check isEmpty before calling this.
		return schedules.first();		
	}

	/**
	 * Points the inexact timer at the earliest bursting schedule. Non-bursting schedules only
	 * drive the timer when no bursting one exists. With optimize set, schedules already due
	 * (threshold 0) run first.
	 */
	void alignTimer(boolean optimize){
		
		// if optimize is true, run the network schedules that are already due before realigning
		if(optimize){
			runNetworkSchedules(0);
		}
		
		
		// Serializes alignment between callers. Removals in runNetworkSchedules and cancel do not
		// take this lock.
		synchronized(schedules){
			// no more network schedules? cancel the internal timer
			if(schedules.isEmpty()){
				LogHelper.d(1, "Scheduling: [Network]No schedules remaining. Canceling timer");
				inexactScheduler.cancelScheduledTick();
			}
			
			// more schedules? only align if no run is pending on the connection
			else if(!pending){
				// get the first network schedule in the sorted list and align the timer to that if needed
				NetworkSchedule first = getFirstBursting();
				boolean wifi = connectionScheduler.isWifi();
				
				// Absolute wall-clock ms, using the multiplier of the current connection.
				long firstRun = first.getTime(wifi);
				
				LogHelper.d(1, "Scheduling: [Network]First bursting is %s (%dms)", first.name, firstRun-System.currentTimeMillis());
				
				// if the alarm is active and its next schedule is within the threshold of the first run, don't realign
				boolean skip = inexactScheduler.isAlarmActive() && (inexactScheduler.getNextSchedule() <= (firstRun + NetworkScheduler.THRESHOLD)
						&& inexactScheduler.getNextSchedule() + THRESHOLD >= firstRun);
				
				// Example with THRESHOLD 480000: an alarm due at firstRun + 300000 is kept, while
				// one due at firstRun + 600000 is replaced.
				if(skip){
					LogHelper.d(1, "Scheduling: [Network]Next schedule is included in current calls. No need to reschedule (%dms)", inexactScheduler.getNextSchedule()-System.currentTimeMillis());
				}else{	
					// adjust the timer to the first schedule in the list
					long rel = firstRun- System.currentTimeMillis();
					LogHelper.d(1, "Scheduling: [Network]Scheduler is out of phase. Phasing to %dms", rel);
					// rel is zero or negative when the first schedule is already overdue. Passing
					// the same interval as the previous call keeps an alarm that is still active.
					inexactScheduler.scheduleTick(rel);
				}
			}
		}
	}
	
	/**
	 * Runs the network schedules, removing them if needed and taking threshold into account
	 * @param threshold
	 */
	final void runNetworkSchedules(long threshold){
		
		// should run? do it only if we have a connection
		if(connectionScheduler.hasConnection()){
			
			// get connection information
			boolean wifi = connectionScheduler.isWifi();
			
			// Callbacks run on a background worker rather than on the thread of the tick or event.
			List<NetworkSchedule> queuedForRun = new LinkedList<NetworkSchedule>();
			
			// queue and remove all the calls that are due within the threshold
			boolean removed = false;
			// The set is in wifi due order, which a mobile connection's due times need not follow,
			// so every schedule is checked.
			for(NetworkSchedule schedule : schedules){
				
				// if next schedule is bigger than threshold + the real timestamp, skip it
				long time = schedule.getTime(wifi);
				// Example with threshold 480000: a schedule due in 5 minutes runs now, while one
				// due in 10 minutes is skipped.
				if((time - threshold) > System.currentTimeMillis()){
					LogHelper.d(1, "Scheduling: [Network]Schedule (%s) is out of scope(%d). skipping", schedule.name, time-System.currentTimeMillis());
					continue;
				}
				
				queuedForRun.add(schedule);
								
				schedules.remove(schedule);
				removed = true;
			}
			
			// run all the calls
			if(queuedForRun.size() > 0){
				// All due callbacks go out as one task on the network worker, in due order, with
				// the connection type captured now.
				ServiceLocator.getService(IBGWorkerManager.class).submit(IBGWorkerManager.NETWORK_UID, "Network schedules tick", 0, new NetworkSchedulerRunTask(queuedForRun, wifi));
			}
				
			// realign all timers
			if(removed){
				// optimize is false here so this does not call back into runNetworkSchedules.
				alignTimer(false);
			}
		
		}
		// set pending to true and instruct to call us when connection is back
		else if(!pending){
			// Only one revive callback is registered at a time. The threshold of the first
			// deferred run is the one used when the connection returns.
			pending = true;
			connectionScheduler.schedule(new NetworkSchedulerReviveCallback(this, threshold));
		}
		

	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zalnovio.echo.scheduling.INetworkScheduler#schedule(long, java.lang.String, java.lang.Runnable)
	 */
	@Override
	public UUID schedule(long time, String name, Runnable callback){		
		// Public schedules are bursting by default, so they can move the timer.
		return schedule(time, name, callback, true);
	}
	
	private UUID schedule(long time, String name, Runnable callback, boolean bursting){		
		
		// time is a delay in ms from now. NetworkSchedule records the creation time.
		NetworkSchedule schedule = new NetworkSchedule(time, bursting);
		schedule.callback = callback;
		schedule.name = name;
		
		LogHelper.d(1, "Scheduling: [Network]adding schedule for %s (%d, bursting: %s)", name, time, bursting);
		
		// save the schedule and return
		schedules.add(schedule);
		
		// realign the timer
		alignTimer(false);
		
		return schedule.id;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnovio.echo.scheduling.INetworkScheduler#scheduleNonBursting(long, java.lang.String, java.lang.Runnable)
	 */
	@Override
	public UUID scheduleNonBursting(long time, String name, Runnable callback) {
		// Non-bursting schedules run when a tick covers them but don't pull the timer earlier
		// while a bursting one exists.
		return schedule(time, name, callback, false);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zalnovio.echo.scheduling.INetworkScheduler#cancel(java.util.UUID)
	 */
	@Override
	public synchronized void cancel(UUID callId){
		
		// iterate through the schedules and remove the matching call id
		for(NetworkSchedule schedule : schedules){
			
			// match found? remove it
			if(schedule.id.equals(callId)){
				schedules.remove(schedule);
				LogHelper.d(1, "Scheduling: [Network]Schedule %s removed. Aligning schedules", schedule.name);
				// Also runs anything already due before re-aligning. Ids are unique, so the loop
				// stops after the first match.
				alignTimer(true);
				break;
			}
		}
	}
}
