/*
 * Aligns push subscriptions with the user, keeping only the channel made of u_ plus the id; a null
 * id removes all channels.
 */
package com.zalnovio.ubrowser.social;

import android.content.Context;

import com.zalnovio.echo.IContextProvider;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.ubrowser.activities.MainActivity;
import com.parse.PushService;

class SubscribeRunnable implements Runnable {
	final String id;

	SubscribeRunnable(String id) {
		this.id = id;
	}

	@Override
	public void run() {
		final String channelName = id != null ? "u_" + id :
				null;
		boolean subscribed = false;
		final Context context = ServiceLocator.getService(IContextProvider.class)
				.getContext();
		// Leave every channel except the user's own, then join it if missing
		for (final String channel : PushService.getSubscriptions(context))
			if (!channel.equals(channelName))
				PushService.unsubscribe(context, channel);
			else
				subscribed = true;
		// For id 42 with subscriptions u_42 and one other channel, the other is left and nothing
		// is joined; had u_42 been absent, it would be joined.
		if (channelName != null && !subscribed)
			PushService.subscribe(context, channelName, MainActivity.class);
	}
}
