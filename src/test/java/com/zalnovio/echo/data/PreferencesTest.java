/*
 * Checks that a preference written straight to SharedPreferences still reaches a listener
 * registered with the event manager after several garbage collections.
 */
package com.zalnovio.echo.data;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.events.IEventManager;
import com.zalnovio.ubrowser.App;
import com.zalnovio.ubrowser.ServerCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class PreferencesTest extends ServerCase {
	final List<String> heard = new ArrayList<String>();
	final IOnPreferenceChangedListener listener = (level, key) -> heard.add(level + " " + key);

	/** A setting changed in the preferences file by other code is still heard after a garbage collection. */
	@Test
	public void outsideChangeHeardAfterGc() {
		// The manager is fetched first, so it exists before the preferences file is written.
		ServiceLocator.getService(IPreferencesManager.class);
		ServiceLocator.getService(IEventManager.class).addEvent(IOnPreferenceChangedListener.class, listener, 0);
		// Several collections give anything held only weakly a chance to be cleared before the
		// write.
		for (int i = 0; i < 3; i++)
			System.gc();
		// The test expects the stored key "SHARED$$theme" to be heard as level SHARED and key
		// theme.
		RuntimeEnvironment.getApplication().getSharedPreferences(PreferencesManager.PREFS_NAME, Context.MODE_PRIVATE)
				.edit().putString("SHARED$$theme", "dark").commit();
		assertTrue(App.idle(() -> heard.contains("SHARED theme")));
	}
}
