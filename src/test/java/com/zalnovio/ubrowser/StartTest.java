/*
 * Starts MainActivity through the launcher intent while no account is signed in, gives the main
 * looper a short fixed run, then reads the screen. The splash fragment must fill the content frame
 * with its sign-in button shown, and the action bar and left drawer must be unavailable.
 */
package com.zalnovio.ubrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.google.android.gms.common.SignInButton;
import com.zalnovio.ubrowser.activities.MainActivity;
import com.zalnovio.ubrowser.fragments.SplashFragment;

import org.junit.Test;

public class StartTest extends ServerCase {

	/** Job 1: the app starts to the splash screen while nobody is signed in. */
	@Test
	public void startsToSplashScreen() {
		final MainActivity activity = App.start().get();
		// A fixed pause rather than a condition, so any fragment change posted after startup has
		// already run when the checks read the screen.
		App.idle(300);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SplashFragment);
		assertTrue(activity.findViewById(R.id.google) instanceof SignInButton);
		assertTrue(activity.findViewById(R.id.google).isShown());
		assertFalse(activity.getSupportActionBar().isShowing());
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
				((DrawerLayout) activity.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.LEFT));
	}
}
