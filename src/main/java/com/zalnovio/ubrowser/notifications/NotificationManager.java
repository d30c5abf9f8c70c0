/*
 * Contract for notifying about a timeline item and tracking the foreground activity, plus the push
 * action and item-id extra key.
 */
package com.zalnovio.ubrowser.notifications;

import android.app.Activity;

import com.zalnovio.ubrowser.timeline.TimelineItem;

public interface NotificationManager {

	public final static String ITEM_ID = "u_item_id";
	public final static String PUSH_ACTION = "com.zalnovio.ubrowser.NEW_DATA";

	public void notify(TimelineItem item);
	
	public void setActiveActivity(Activity activity, boolean active);

}
