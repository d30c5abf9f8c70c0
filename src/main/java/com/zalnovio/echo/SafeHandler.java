package com.zalnovio.echo;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * Posts work to the main looper (post, postDelayed) or to one shared background looper (bgPost...).
 * A posted action that throws is logged instead of ending its looper.
 */
public class SafeHandler {

	static class LoggingHandler extends Handler {
		LoggingHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void dispatchMessage(Message msg) {
			try {
				super.dispatchMessage(msg);
			} catch (Exception e) {
				Logger.e(e);
			}
		}
	}

	static final Handler MAIN = new LoggingHandler(Looper.getMainLooper());
	static Handler background;

	/**
	 * The background thread is started on first use (and again if its thread has ended).
	 */
	static synchronized Handler bg() {
		if (background == null || !background.getLooper().getThread().isAlive()) {
			HandlerThread thread = new HandlerThread("SafeHandler.bg");
			thread.start();
			background = new LoggingHandler(thread.getLooper());
		}
		return background;
	}

	public static void post(Runnable action) {
		MAIN.post(action);
	}

	public static void postDelayed(Runnable action, long delayMillis) {
		MAIN.postDelayed(action, delayMillis);
	}

	public static void bgPost(Runnable action) {
		bg().post(action);
	}

	public static void bgPostDelayed(Runnable action, long delayMillis) {
		bg().postDelayed(action, delayMillis);
	}

	public static void bgRemoveCallback(Runnable action) {
		bg().removeCallbacks(action);
	}

	public static Looper getBGLooper() {
		return bg().getLooper();
	}
}
