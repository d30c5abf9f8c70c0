/*
 * Bundles a title, a default action, and lists of general and share actions.
 */
package com.zalnovio.ubrowser.timeline;

import java.util.List;

public interface ContextOptions {
	String getTitle();
	ContextAction getDefault();
	List<ContextAction> getActions();
	List<ContextAction> getShareActions();
}
