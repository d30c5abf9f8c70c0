package com.zalnovio.echo.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalnovio.echo.Callback;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.ubrowser.App;
import com.zalnovio.ubrowser.ServerCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SchedulingTest extends ServerCase {
	final Context context = RuntimeEnvironment.getApplication();
	final List<Object> calls = new CopyOnWriteArrayList<Object>();

	Callback<Object> record(final String name) {
		return new Callback<Object>() {
			public void callback(Object state) { calls.add(name); }
			public void error(Throwable e) { calls.add(e); }
		};
	}

	void fireAlarms(String action) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (shadowOf(alarm.operation).getSavedIntent().getAction().startsWith(action))
				alarms.fireAlarm(alarm);
	}

	/** The scheduler's receiver ignores an alarm broadcast whose schedule id is missing or malformed; a set alarm still runs. */
	@Test
	public void alarmBroadcastWithoutId() {
		ServiceLocator.getService(IScheduler.class).schedule(IScheduler.Level.Critical, 1000, null, record("alarm"));
		context.sendBroadcast(new Intent(Scheduler.ALARM_ACTION));
		context.sendBroadcast(new Intent(Scheduler.ALARM_ACTION).putExtra(Scheduler.AlarmReceiver.EXTRA_SCHEDULE_ID, "x"));
		fireAlarms(Scheduler.ALARM_ACTION);
		assertTrue(App.idle(() -> calls.contains("alarm")));
	}

	/**
	 * The connection check on a non-mobile network without wifi info; a task queued while offline
	 * that is queued again from its own callback (the connection lost again) runs on the next connect.
	 */
	@Test
	public void connectionChecksAndQueuedTasks() {
		final ShadowConnectivityManager network = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		final NetworkInfo ethernet = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
		network.setActiveNetworkInfo(ethernet);
		final IConnectionScheduler scheduler = ServiceLocator.getService(IConnectionScheduler.class);
		scheduler.testWakeup();
		assertTrue(scheduler.hasConnection());

		network.setActiveNetworkInfo(null);
		scheduler.schedule(new Callback<Object>() {
			public void callback(Object result) {
				calls.add("first");
				network.setActiveNetworkInfo(null);
				scheduler.schedule(record("again"));
			}
			public void error(Throwable e) {}
		});
		network.setActiveNetworkInfo(ethernet);
		scheduler.testWakeup();
		assertTrue(calls.contains("first"));
		network.setActiveNetworkInfo(ethernet);
		scheduler.testWakeup();
		assertTrue(calls.contains("again"));
	}

	/**
	 * A network schedule whose callback throws doesn't keep the rest of its batch from running on the
	 * tick. The last one runs after the service map's refetch (due in 5 minutes), so that fetch is
	 * in flight, and let finish, when the test ends.
	 */
	@Test
	public void networkBatchRunsPastAFailure() {
		final INetworkScheduler scheduler = ServiceLocator.getService(INetworkScheduler.class);
		scheduler.schedule(0, "fails", new Runnable() {
			public void run() { throw new IllegalStateException("fails"); }
		});
		scheduler.schedule(310000, "runs", new Runnable() {
			public void run() { calls.add("runs"); }
		});
		fireAlarms("NETWORK.SCHEDULER.TICK");
		assertTrue(App.idle(() -> calls.contains("runs")));
	}
}
