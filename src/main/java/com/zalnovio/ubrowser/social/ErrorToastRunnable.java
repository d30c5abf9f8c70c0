/*
 * Shows a long toast reporting a failed server connection, using the Context obtained from the
 * service locator when it runs.
 */
package com.zalnovio.ubrowser.social;

import android.content.Context;
import android.widget.Toast;

import com.zalnovio.echo.ServiceLocator;

class ErrorToastRunnable implements Runnable {

	ErrorToastRunnable() {
	}

	@Override
	public void run() {
		Toast.makeText(ServiceLocator.getService(Context.class),
				"Error connecting to server", Toast.LENGTH_LONG).show();
	}
}
