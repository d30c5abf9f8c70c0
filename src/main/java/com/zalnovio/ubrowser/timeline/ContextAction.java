/*
 * An action with a title and an icon that executes against a given activity.
 */
package com.zalnovio.ubrowser.timeline;

import android.app.Activity;
import android.graphics.drawable.Drawable;

public interface ContextAction {
	CharSequence getTitle();
	Drawable getDrawable();
	void execute(Activity activity);
}
