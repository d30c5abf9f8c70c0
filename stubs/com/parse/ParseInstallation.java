// Stand-in for the Parse SDK's ParseInstallation, for this project's build: the installation id
// is made once and saved on the device.
package com.parse;

import android.content.Context;

import java.util.UUID;

public class ParseInstallation {
	private static ParseInstallation current;
	final Context context;
	final String installationId;

	ParseInstallation(Context context) {
		this.context = context;
		installationId = Parse.prefs(context).getString("installationId", UUID.randomUUID().toString());
	}

	public static synchronized ParseInstallation getCurrentInstallation() {
		if (current == null || current.context != Parse.context)
			current = new ParseInstallation(Parse.context);
		return current;
	}

	public void saveInBackground() {
		Parse.prefs(context).edit().putString("installationId", installationId).apply();
	}
}
