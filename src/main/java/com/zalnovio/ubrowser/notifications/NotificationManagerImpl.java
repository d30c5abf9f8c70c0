/*
 * Posts a system notification for a timeline item while no activity is registered as active, and
 * otherwise only plays the default notification sound. notify builds a PendingIntent that opens
 * MainActivity with PUSH_ACTION and the item id, then getBitmap turns the item's icon into the
 * large icon before posting. setActiveActivity keeps the shared activity reference that notify
 * checks, and clears all notifications when an activity becomes active.
 */
package com.zalnovio.ubrowser.notifications;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.util.TypedValue;

import com.zalnovio.echo.Callback;
import com.zalnovio.echo.Logger;
import com.zalnovio.echo.SafeHandler;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.drawable.DownloadDrawable;
import com.zalnovio.ubrowser.R;
import com.zalnovio.ubrowser.activities.MainActivity;
import com.zalnovio.ubrowser.data.TimelineProvider;
import com.zalnovio.ubrowser.timeline.ITimelineManager;
import com.zalnovio.ubrowser.timeline.TimelineItem;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class NotificationManagerImpl implements NotificationManager {

	static final Context context = ServiceLocator
			.getService(Context.class);
	static final android.app.NotificationManager manager = (android.app.NotificationManager) context
			.getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * Each notify call takes the next value as both the notification id and the PendingIntent
	 * request code; ids start at 580 and rise by one per call.
	 */
	private static final AtomicInteger counter = new AtomicInteger(580);

	/**
	 * The activity last reported active; null means none is active, which is when notify posts a
	 * visible notification.
	 */
	AtomicReference<Activity> activityAtomicReference = new AtomicReference<Activity>();

	final Ringtone ringtone = RingtoneManager.getRingtone(
			context.getApplicationContext(),
			RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

	@Override
	public void notify(TimelineItem item) {
		if (item != null) {
			try {
				// A distinct request code keeps each PendingIntent separate; with flags 0 and an
				// otherwise equal intent, Android would return the earlier PendingIntent carrying
				// the old item id extra.
				final int notificationId = counter.getAndIncrement();
				final PendingIntent contentIntent = PendingIntent.getActivity(
						context,
						notificationId,
						new Intent(context, MainActivity.class)
								.setAction(PUSH_ACTION).putExtra(ITEM_ID,
										item.getId()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
				if (activityAtomicReference.get() == null) {
					final String message = context.getString(
							R.string.notification_template, TimelineProvider.Types.getTypeName(item.getType()));
					final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
							.setTicker(message)
                            .setSmallIcon(R.drawable.ic_notification_small)
							.setAutoCancel(true)
							.setDefaults(Notification.DEFAULT_ALL)
							.setContentTitle(message)
							.setContentText(item.getSubject())
							.setGroup("timeline")
							.setContentIntent(contentIntent);

					ITimelineManager timelineManager = ServiceLocator.getService(ITimelineManager.class);
					final Drawable icon = timelineManager.getIcon(item);
					// Posting happens only inside the callback, which may run later, once the icon
					// download finishes or the timeout fires.
					getBitmap(icon, new Callback<Bitmap>() {
						@Override
						public void callback(Bitmap data) {
							Notification notification = mBuilder.setLargeIcon(data).build();
							manager.notify(notificationId, notification);
						}

						@Override
						public void error(Throwable e) {
							// If the icon could not be rendered, the default timeline icon is
							// used, so a notification is still posted.
							Notification notification = mBuilder.setLargeIcon(((BitmapDrawable)context.getResources().getDrawable(R.drawable.default_timeline_icon)).getBitmap()).build();
							manager.notify(notificationId, notification);
						}
					});
				} else {
					try {
						// A sound still playing from an earlier item is not restarted.
						if (!ringtone.isPlaying()) {
							ringtone.play();
						}
					} catch (Exception e) {
						Logger.e(e);
					}
				}
			} catch (Exception e) {
				Logger.e(e);
			}
		}

	}

	void getBitmap(final Drawable drawable,
			final Callback<Bitmap> callback) {
		// An unfinished download waits for completion or three seconds, whichever comes first. The
		// timeout sets canceled so a later completion does nothing, and completion removes the
		// timeout.
		if (drawable instanceof DownloadDrawable
				&& !((DownloadDrawable) drawable).isComplete()) {
			final AtomicBoolean canceled = new AtomicBoolean(false);
			final Runnable timeout = new Runnable() {
				@Override
				public void run() {
					canceled.set(true);
					callback.callback(((BitmapDrawable) context.getResources()
							.getDrawable(R.drawable.default_timeline_icon))
							.getBitmap());
				}
			};
			SafeHandler.bgPostDelayed(timeout, 3000 /* 3sec */);
			((DownloadDrawable) drawable).setCallback(new Runnable() {
				@Override
				public void run() {
					if (!canceled.get()) {
						SafeHandler.bgRemoveCallback(timeout);
						// The drawable is now complete, so this call takes the else branch and
						// renders it.
						getBitmap(drawable, callback);
					}
				}
			});
		} else {
			Drawable d = drawable;
			// Only non-download drawables get a 5dp inset. At a density of 2.0 this gives 10 px on
			// each side, so the bitmap grows by 20 px in each dimension.
			if (!(drawable instanceof DownloadDrawable)) {
				final int padding = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources()
								.getDisplayMetrics());
				d = new InsetDrawable(drawable, padding);
			}
			Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(),
					d.getIntrinsicHeight(), Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			d.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
			// Ends any running state transition so the bitmap shows the final frame.
			drawable.jumpToCurrentState();
			drawable.draw(canvas);
			callback.callback(bitmap);
		}
	}

	@Override
	public void setActiveActivity(Activity activity, boolean active) {
		if (!active) {
			// Clears the reference only if this same activity still holds it, so a late report
			// from an older activity does not unregister a newer one.
			activityAtomicReference.compareAndSet(activity, null);
		} else {
			// Existing notifications are dismissed once the user is back in an activity.
			manager.cancelAll();
			activityAtomicReference.set(activity);
		}
	}

}
