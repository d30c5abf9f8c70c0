package com.zalnovio.ubrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovio.ubrowser.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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

	public static ActivityController<MainActivity> start() {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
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
