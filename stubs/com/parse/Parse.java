// Stand-in for the Parse SDK's entry point, for this project's build: there is no Parse backend;
// it keeps the application context and the keys it was given for the other Parse stand-ins.
package com.parse;

import android.content.Context;
import android.content.SharedPreferences;

public final class Parse {
	static Context context;
	static boolean localDatastore;
	static String applicationId, clientKey;

	private Parse() {
	}

	public static void enableLocalDatastore(Context context) {
		localDatastore = true;
	}

	public static void initialize(Context context, String applicationId, String clientKey) {
		Parse.context = context.getApplicationContext();
		Parse.applicationId = applicationId;
		Parse.clientKey = clientKey;
	}

	static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences("com.parse", Context.MODE_PRIVATE);
	}
}
