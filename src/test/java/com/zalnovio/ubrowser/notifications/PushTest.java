/*
 * Drives push notifications end to end under Robolectric. A test signs in through the splash
 * screen, adds items on the in-process server as another client would, then fires the push
 * broadcast the app listens for. The helpers need that order, since addItem and push depend on the
 * active user that signIn sets up. One test checks the notification's text and that its tap intent
 * scrolls the timeline to the pushed item. The other advances the shadow clock to reach a delayed
 * second lookup.
 */
package com.zalnovio.ubrowser.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.zalnovio.echo.SafeHandler;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.ubrowser.App;
import com.zalnovio.ubrowser.R;
import com.zalnovio.ubrowser.ServerCase;
import com.zalnovio.ubrowser.activities.MainActivity;
import com.zalnovio.ubrowser.adapters.TimelineAdapter;
import com.zalnovio.ubrowser.fragments.TimelineFragment;
import com.zalnovio.ubrowser.receivers.ShareReceiver;
import com.zalnovio.ubrowser.social.ISocialManager;
import com.zalnovio.ubrowser.timeline.ITimelineManager;
import com.zalnovio.ubrowser.timeline.TimelineItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;

import server.Server;

public class PushTest extends ServerCase {

	/** The app's notification manager (NotificationManagerImpl keeps the first application's one). */
	static ShadowNotificationManager notifications() {
		return shadowOf(NotificationManagerImpl.manager);
	}

	/**
	 * Signs in by tapping the Google button rather than through App.signIn, and returns the
	 * controller so tests can pause, resume and send new intents to the same activity.
	 */
	static ActivityController<MainActivity> signIn(String email) {
		App.addAccount(email, "com.google");
		final ActivityController<MainActivity> controller = App.start();
		final MainActivity activity = controller.get();
		App.idle(() -> activity.findViewById(R.id.google) != null);
		activity.findViewById(R.id.google).performClick();
		App.idle(() -> App.content(activity) instanceof TimelineFragment);
		// the sync on show ends first: a sync asked for while one runs joins it
		App.idle(() -> !((SwipeRefreshLayout) activity.findViewById(R.id.timeline_refresh)).isRefreshing());
		return controller;
	}

	/**
	 * Call only after signing in, since this reads the active user's id from the registered social
	 * manager.
	 */
	static String uid() {
		return ServiceLocator.getService(ISocialManager.class).getActiveUser().getId();
	}

	/** Adds an item on the server as another client does; returns its id. */
	static String addItem(String text) throws Exception {
		// Server.addItem takes the user id and a JSON item and answers with a JSON array; the
		// first element's id belongs to the new item.
		return new JSONArray(Server.addItem(uid(), new JSONObject().put("type", "TEXT").put("text", text).toString())).getJSONObject(0)
				.getString("id");
	}

	static void push(String id) throws Exception {
		// Mimics a push delivery: the payload is a JSON string under the com.parse.Data extra and
		// carries only the item id under NotificationManager.ITEM_ID.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(NotificationManager.PUSH_ACTION)
				.putExtra("com.parse.Data", new JSONObject().put(NotificationManager.ITEM_ID, id).toString()));
	}

	/** Job 14: a push while the app is in the background posts a notification; tapping it brings the item into view. */
	@Test
	public void pushNotifiesAndTapShowsItem() throws Exception {
		final ActivityController<MainActivity> controller = signIn("ann@example.com");
		final MainActivity activity = controller.get();
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Fifteen items plus a forced sync fill the list, so selecting index 14 pushes the top row
		// off screen, which the tap must later undo.
		for (int i = 0; i < 15; i++)
			addItem("older " + i);
		((TimelineFragment) App.content(activity)).sync();
		assertTrue(App.idle(() -> list.getCount() >= 15));
		list.setSelection(14);
		assertTrue(App.idle(() -> list.getFirstVisiblePosition() > 0));
		// Pausing puts the activity in the background, the state in which a push posts a
		// notification instead of just updating the list.
		controller.pause();

		final String id = addItem("pushed text");
		push(id);
		assertTrue(App.idle(() -> notifications().size() == 1));
		final Notification notification = notifications().getAllNotifications().get(0);
		assertEquals("New Text in your timeline", shadowOf(notification).getContentTitle());
		assertEquals("Text - pushed text", shadowOf(notification).getContentText());
		assertNotNull(notification.getLargeIcon());

		// Posting the notification alone must not move the list; only the tap scrolls it.
		assertTrue(list.getFirstVisiblePosition() > 0);
		final Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		// The saved intent targets MainActivity, and delivering it through newIntent before
		// resuming is what brings the pushed item to position 0 and clears the notification.
		controller.newIntent(tap).resume();
		assertTrue(App.idle(() -> list.getFirstVisiblePosition() == 0
				&& id.equals(((TimelineAdapter) list.getAdapter()).getTimelineItem(0).getId())));
		assertEquals(0, notifications().size());
	}

	/** An item not found after the push's sync is looked up once more 5 s later: found then, it is notified. */
	@Test
	public void secondLookupFindsLateItem() throws Exception {
		final ActivityController<MainActivity> controller = signIn("bob@example.com");
		controller.pause();
		// The item comes from handleExternal and reaches the database only later, so the lookup
		// that follows the push's sync cannot find it.
		final TimelineItem item = ShareReceiver.handleExternal(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "late")).get(0);
		// The retry is scheduled on the background looper, so that looper's next task time shows
		// whether the second lookup is pending.
		final Looper bg = SafeHandler.getBGLooper();
		push(item.getId());
		// the first lookup, after the sync, misses: the second is then 5 s away
		assertTrue(App.idle(() -> shadowOf(bg).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis()));
		assertEquals(0, notifications().size());
		// Storing the item before the clock moves is what lets the second lookup succeed.
		ServiceLocator.getService(ITimelineManager.class).addToDb(uid(), Collections.singletonList(item));
		// Advancing the shadow clock by the full 5 s makes the scheduled retry due.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		assertTrue(App.idle(() -> notifications().size() == 1));
	}
}
