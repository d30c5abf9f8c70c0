package com.zalnovio.echo.scheduling;

import java.util.UUID;

/**
 * Wrapper class for a network schedule
 */
class NetworkSchedule implements Comparable<NetworkSchedule>{
	/**
	 * Random id, also used as the tie-breaker in compareTo.
	 */
	final UUID id;
	/**
	 * Delay in ms from creation when on wifi.
	 */
	final long time;
	final boolean bursting;
	Runnable callback;
	String name;
	
	// current time in milliseconds to represent when created
    final long system_time;
    
    NetworkSchedule(long time, boolean bursting){
    	id = UUID.randomUUID();
    	this.time = time;
    	this.system_time = System.currentTimeMillis();
    	this.bursting = bursting;
    }
    
    public String toString(){
    	return name;
    }
    
    long getTime(boolean wifi){
    	// Example: created at T with time 60000, it is due at T+60000 on wifi and T+90000 on
    	// mobile.
    	return this.system_time + (wifi ? time : Math.round(time * NetworkScheduler.MOBILE_MULTIPLIER));
    }
    
    public int compareTo(NetworkSchedule compared){
    	// Ordering always uses the wifi due time, whatever the current connection.
    	int result = Long.compare(this.getTime(true), compared.getTime(true));
    	// schedules due at the same time are still distinct entries
    	return result != 0 ? result : id.compareTo(compared.id);
    }
}
