// Stand-in for the Parse SDK's PushService, for this project's build: the subscribed channels
// (and the default push activity) are kept on the device in SharedPreferences.
package com.parse;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class PushService {
	private PushService() {
	}

	public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
		Parse.prefs(context).edit().putString("defaultPushCallback", cls.getName()).apply();
	}

	/** A copy: changing the subscriptions while walking it is safe. */
	public static synchronized Set<String> getSubscriptions(Context context) {
		return new HashSet<String>(Parse.prefs(context).getStringSet("channels",
				Collections.<String>emptySet()));
	}

	public static synchronized void subscribe(Context context, String channel,
			Class<? extends Activity> cls) {
		final Set<String> channels = getSubscriptions(context);
		channels.add(channel);
		Parse.prefs(context).edit().putStringSet("channels", channels).commit();
	}

	public static synchronized void unsubscribe(Context context, String channel) {
		final Set<String> channels = getSubscriptions(context);
		channels.remove(channel);
		Parse.prefs(context).edit().putStringSet("channels", channels).commit();
	}
}
