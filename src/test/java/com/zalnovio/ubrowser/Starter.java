package com.zalnovio.ubrowser;

import com.zalnovio.ubrowser.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the server stand-in on this machine, then the app as Android
 * starts it (the manifest's UApp, then the launcher activity), and prints what the screen shows.
 * Not a test: surefire's default run leaves it out (no *Test name).
 */
@RunWith(RobolectricTestRunner.class)
public class Starter {
	@Test
	public void start() throws Exception {
		System.out.println("server on port " + server.Server.start());
		final MainActivity activity = App.start().get();
		App.idle(1000);
		System.out.println("screen: " + activity.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame).getClass().getSimpleName());
		System.out.print(App.screen(activity));
	}
}
