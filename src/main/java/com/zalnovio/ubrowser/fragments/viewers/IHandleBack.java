package com.zalnovio.ubrowser.fragments.viewers;

/**
 * A fragment shown in nav_fragment that may consume the back press before the activity does.
 */
public interface IHandleBack {
	/**
	 * @return true when the back press was consumed, so the default back must not run
	 */
	boolean handleBack();
}
