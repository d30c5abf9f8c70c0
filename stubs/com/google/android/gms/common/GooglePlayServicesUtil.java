// Stand-in for Google Play services' availability check, for this project's build: the stand-in
// services are always present; the error dialog says which code it was given.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean showErrorDialogFragment(int errorCode, Activity activity, int requestCode) {
		new AlertDialog.Builder(activity)
				.setMessage("Google Play services unavailable (error " + errorCode + ")")
				.setPositiveButton(android.R.string.ok, null)
				.show();
		return true;
	}
}
