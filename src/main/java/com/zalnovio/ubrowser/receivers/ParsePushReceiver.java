/*
 * Handles a push broadcast with PUSH_ACTION. It reads the item id from the JSON in the push data
 * extra, syncs the timeline and then asks the notification manager to notify about that item. If
 * the item is still not found after the sync, it looks once more five seconds later and logs a
 * warning if it is still missing. Parse errors and sync errors are only logged.
 */
package com.zalnovio.ubrowser.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalnovio.echo.Callback;
import com.zalnovio.echo.Logger;
import com.zalnovio.echo.SafeHandler;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.ubrowser.notifications.NotificationManager;
import com.zalnovio.ubrowser.timeline.ITimelineManager;
import com.zalnovio.ubrowser.timeline.TimelineItem;

import org.json.JSONException;
import org.json.JSONObject;

public class ParsePushReceiver extends BroadcastReceiver {
	static final String EXTRA_PARSE_CATEGORY = "com.parse.Channel";
	static final String EXTRA_PARSE_DATA = "com.parse.Data";

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (NotificationManager.PUSH_ACTION.equals(action)) {
			try {
				// Malformed JSON throws JSONException, which is logged below, and the push is
				// dropped.
				JSONObject json = new JSONObject(
						intent.getStringExtra(EXTRA_PARSE_DATA));
				// optString does not throw when the key is absent, so the sync still runs and the
				// later lookup simply finds nothing.
				final String itemId = json.optString(NotificationManager.ITEM_ID);
				Logger.d(json.toString());
				final ITimelineManager service = ServiceLocator
						.getService(ITimelineManager.class);
				service.syncTimeline(false, new Callback<Long>() {
					@Override
					public void callback(Long data) {
						// If the sync has not produced the item, a single delayed retry is
						// scheduled instead of giving up at once.
						TimelineItem timelineItem = service.findItem(itemId);
						if (timelineItem == null) {
							SafeHandler.bgPostDelayed(new Runnable() {
								@Override
								public void run() {
									final TimelineItem timelineItem = service
											.findItem(itemId);
									if (timelineItem != null) {
										Logger.d("found item %s", timelineItem);
										ServiceLocator.getService(NotificationManager.class)
												.notify(timelineItem);
									} else {
										Logger.w("Could not find item with id "
												+ itemId);
									}
								}
							}, 5 * 1000);
						} else {
							Logger.d("found item %s", timelineItem);
                            ServiceLocator.getService(NotificationManager.class)
                                    .notify(timelineItem);
						}
					}
					@Override
					public void error(Throwable e) {
						Logger.e(e);
					}
				});
			} catch (JSONException e) {
				Logger.e(e);
			}
		}
	}

}
