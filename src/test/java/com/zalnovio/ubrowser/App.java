package com.zalnovio.ubrowser;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.zalnovio.echo.network.RequestManager;
import com.zalnovio.echo.network.NetworkResult;
import com.zalnovio.ubrowser.activities.MainActivity;
import com.zalnovio.ubrowser.fragments.TimelineFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Test helper: the host's part (start MainActivity as the launcher does, run the main looper, read the screen). */
public final class App {
	private App() {}

	/** Runs the main looper until the condition holds (or 10 s pass); returns the condition. */
	public static boolean idle(BooleanSupplier until) {
		final long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (until.getAsBoolean() || System.currentTimeMillis() > end)
				return until.getAsBoolean();
			try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
		}
	}

	public static void idle(long millis) {
		final long end = System.currentTimeMillis() + millis;
		idle(() -> System.currentTimeMillis() > end);
	}

	public static ActivityController<MainActivity> start(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/**
	 * Lets the app's requests in flight finish, the startup fetch of the server's map among them
	 * (Volley drops a finished request's listeners). Robolectric clears the main looper when a test
	 * ends, and an answer dropped so leaves its URL staged in the process-wide Volley queue for the
	 * rest of the run: every test that starts the app calls this when it ends.
	 */
	public static void settle() {
		try {
			final Field map = RequestManager.class.getDeclaredField("MAP");
			final Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
			map.setAccessible(true);
			current.setAccessible(true);
			for (RequestQueue queue : ((Map<?, RequestQueue>) map.get(null)).values()) {
				final Set<?> requests = (Set<?>) current.get(queue);
				idle(() -> { synchronized (requests) { return requests.isEmpty(); } });
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A process restart: UApp registers the services again (they read what the last run saved). */
	public static void restart() {
		settle();
		((UApp) RuntimeEnvironment.getApplication()).onCreate();
	}

	public static ActivityController<MainActivity> start() {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	public static Object content(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Adds a Google account to the device (once). */
	public static void addAccount(String name, String type) {
		final AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		for (Account account : accounts.getAccountsByType(type))
			if (account.name.equals(name))
				return;
		shadowOf(accounts).addAccount(new Account(name, type));
	}

	/** Job 2 as a user does it: the device's Google account, the app started, the splash button tapped. */
	public static MainActivity signIn(String email) {
		addAccount(email, "com.google");
		final MainActivity activity = start().get();
		idle(() -> activity.findViewById(R.id.google) != null);
		activity.findViewById(R.id.google).performClick();
		idle(() -> content(activity) instanceof TimelineFragment);
		return activity;
	}

	/** A server answer as the request layer hands it to callbacks. */
	public static <T> NetworkResult<T> result(final T body) {
		return new NetworkResult<T>() {
			public boolean isError() { return false; }
			public T getResult() { return body; }
			public NetworkResponse getNetworkResponse() { return null; }
		};
	}

	/** The visible texts of the activity's views, one per line, indented by depth. */
	public static String screen(Activity activity) {
		final StringBuilder out = new StringBuilder();
		dump(activity.getWindow().getDecorView(), 0, out);
		return out.toString();
	}

	static void dump(View view, int depth, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append("  ".repeat(depth)).append(view.getClass().getSimpleName()).append(": ")
					.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				dump(((ViewGroup) view).getChildAt(i), depth + 1, out);
	}
}
