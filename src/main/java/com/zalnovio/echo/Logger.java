package com.zalnovio.echo;

import android.util.Log;

/**
 * Static log front over android.util.Log. Messages are String.format patterns filled with the
 * args (a Throwable as last arg is logged with its stack trace); levels below MinLevel are dropped.
 */
public class Logger {

	public enum LogLevel {
		VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), INFO(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR);

		final int priority;

		LogLevel(int priority) {
			this.priority = priority;
		}
	}

	static final String TAG = "Echo";

	/**
	 * Set by Constants.setMode from the current mode.
	 */
	public static LogLevel MinLevel = LogLevel.ERROR;

	public static void d(String format, Object... args) {
		log(LogLevel.DEBUG, TAG, format, args);
	}

	public static void i(String format, Object... args) {
		log(LogLevel.INFO, TAG, format, args);
	}

	public static void w(String format, Object... args) {
		log(LogLevel.WARN, TAG, format, args);
	}

	public static void w(Throwable t) {
		log(LogLevel.WARN, TAG, "%s", t);
	}

	public static void e(String format, Object... args) {
		log(LogLevel.ERROR, TAG, format, args);
	}

	public static void e(Throwable t) {
		log(LogLevel.ERROR, TAG, "%s", t);
	}

	public static void log(LogLevel level, String tag, String format, Object... args) {
		if (level.priority < MinLevel.priority) {
			return;
		}
		boolean hasArgs = args != null && args.length > 0;
		String message = hasArgs ? String.format(format, args) : format;
		if (hasArgs && args[args.length - 1] instanceof Throwable) {
			message = message + '\n' + Log.getStackTraceString((Throwable) args[args.length - 1]);
		}
		Log.println(level.priority, tag, message);
	}
}
