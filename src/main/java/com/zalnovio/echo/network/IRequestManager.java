package com.zalnovio.echo.network;

import java.util.UUID;

/**
 * The Object responsible with managing the download queue.
 */
public interface IRequestManager {
	/**Id of the queue containing visual elements*/
	public static final UUID QUEUE_CONTENT = UUID.randomUUID();
	
	/**Id of the queue containing bulk elements*/
	public static final UUID QUEUE_REPORT = UUID.randomUUID();
	
	/**
	 * The hitAndRun flag only matters when the queue for this id is first created.
	 */
	public Requester get(UUID queue, boolean hitAndRun);
	
	public Requester get();
	
	public Requester getRescheduling(boolean hitAndRun);
}
