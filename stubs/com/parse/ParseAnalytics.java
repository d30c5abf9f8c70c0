// Stand-in for the Parse SDK's ParseAnalytics, for this project's build: app opens are counted
// on the device.
package com.parse;

import android.content.Intent;
import android.content.SharedPreferences;

public final class ParseAnalytics {
	private ParseAnalytics() {
	}

	public static synchronized void trackAppOpened(Intent intent) {
		final SharedPreferences prefs = Parse.prefs(Parse.context);
		prefs.edit().putInt("appOpened", prefs.getInt("appOpened", 0) + 1).apply();
	}
}
