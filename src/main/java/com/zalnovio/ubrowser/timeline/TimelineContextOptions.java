/*
 * Holds the result of getContextIntent: the main actions, the share actions, a dialog title and an
 * optional default action. It stores the lists it is given and returns them as they are.
 */
package com.zalnovio.ubrowser.timeline;

import java.util.List;

class TimelineContextOptions implements ContextOptions {
	final List<ContextAction> actions;
	final List<ContextAction> shareActions;
	final String title;
	final ContextAction defaultAction;

	TimelineContextOptions(List<ContextAction> actions, List<ContextAction> shareActions, String title, ContextAction def) {
		super();
		this.actions = actions;
		this.shareActions = shareActions;
		this.title = title;
		this.defaultAction = def;
	}

	@Override
	public List<ContextAction> getActions() {
		return actions;
	}

	@Override
	public List<ContextAction> getShareActions() {
		return shareActions;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public ContextAction getDefault() {
		return defaultAction;
	}

}
