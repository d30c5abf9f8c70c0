/*
 * Acts as a CompoundButton that clicks cannot check or uncheck, because CompoundButton's click
 * handling calls toggle, which does nothing here; only setChecked changes the state.
 */
package com.zalnovio.ubrowser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class ToggleProgrammaticButton extends CompoundButton {

	public ToggleProgrammaticButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public ToggleProgrammaticButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ToggleProgrammaticButton(Context context) {
		super(context);
	}

	// Clicks do not toggle; the checked state is only changed programmatically
	@Override
	public void toggle() {
		
	}
}
