// Stand-in for the Facebook SDK 3 session state, for this project's build.
package com.facebook;

public enum SessionState {
	OPENED, CLOSED, CLOSED_LOGIN_FAILED;

	public boolean isOpened() {
		return this == OPENED;
	}
}
