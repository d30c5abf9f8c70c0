package com.zalnovio.echo.logging;

import com.zalnovio.echo.Logger;
import com.zalnovio.echo.Logger.LogLevel;

/**
 * Logger front for library subsystems: the first argument is the subsystem's category number,
 * logged under the tag "Echo.&lt;category&gt;"; Logger.MinLevel applies.
 */
public class LogHelper {

	static String tag(int category) {
		return "Echo." + category;
	}

	public static void d(int category, String format, Object... args) {
		Logger.log(LogLevel.DEBUG, tag(category), format, args);
	}

	public static void w(int category, String format, Object... args) {
		Logger.log(LogLevel.WARN, tag(category), format, args);
	}

	public static void w(int category, Throwable t) {
		Logger.log(LogLevel.WARN, tag(category), "%s", t);
	}

	public static void e(int category, Throwable t) {
		Logger.log(LogLevel.ERROR, tag(category), "%s", t);
	}

	public static void e(int category, String source, String message, Throwable t) {
		Logger.log(LogLevel.ERROR, tag(category), "%s: %s", source, message, t);
	}
}
