/*
 * A menu action of one of two kinds. One starts an intent bound to a specific resolved activity.
 * The other runs a Runnable whose title and icon are given directly or as resource ids. Icon and
 * title are loaded lazily on first request, from the ResolveInfo through the package manager or
 * from resources, and then cached in fields.
 */
package com.zalnovio.ubrowser.timeline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

class TimelineAction implements ContextAction {
	final TimelineManager manager;
	private final ResolveInfo resolveInfo;
	private final Intent intent;
	private final Runnable runnable;
	private int titleResId;
	private int drawableResId;
	private CharSequence title;
	private Drawable drawable;

	TimelineAction(TimelineManager manager, Intent intent, ResolveInfo resolveInfo) {
		this.manager = manager;
		this.resolveInfo = resolveInfo;
		this.intent = intent;
		this.runnable = null;
	}

	TimelineAction(TimelineManager manager, Runnable runnable, CharSequence title, Drawable drawable) {
		this.manager = manager;
		this.resolveInfo = null;
		this.intent = null;
		this.runnable = runnable;
		this.title = title;
		this.drawable = drawable;
	}

	TimelineAction(TimelineManager manager, Runnable runnable, int title, int drawable) {
		this.manager = manager;
		this.resolveInfo = null;
		this.intent = null;
		this.runnable = runnable;
		this.titleResId = title;
		this.drawableResId = drawable;
	}

	@Override
	public Drawable getDrawable() {
		// Loads once and caches. A resource id of 0 counts as unset, so with neither a ResolveInfo
		// nor an id this returns null on every call.
		if (drawable == null) {
			if (resolveInfo != null) {
				drawable = resolveInfo.loadIcon(manager.packageManager);
			} else if (drawableResId != 0) {
				drawable = manager.context.getResources().getDrawable(drawableResId);
			}
		}
		return drawable;
	}

	@Override
	public CharSequence getTitle() {
		// Same lazy scheme as getDrawable: the resolved activity's label first, then a string
		// resource, otherwise null.
		if (title == null) {
			if (resolveInfo != null) {
				title = resolveInfo.loadLabel(manager.packageManager);
			} else if (titleResId != 0) {
				title = manager.context.getText(titleResId);
			}
		}
		return title;
	}

	@Override
	public void execute(Activity activity) {
		if (this.intent != null) {
			// The intent is copied before the component is set, because TimelineManager passes one
			// Intent instance to every action built from the same activity query. Setting the
			// component on the shared instance would redirect all of them.
			Intent intent = new Intent(this.intent);
			intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
			activity.startActivity(intent);
		}
		// Only the Runnable constructors set this field, so an intent action never runs code here.
		if (runnable != null) {
			runnable.run();
		}
	}

}
