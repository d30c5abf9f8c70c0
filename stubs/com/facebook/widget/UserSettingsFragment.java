// Stand-in for the Facebook SDK 3 UserSettingsFragment, for this project's build: a support
// Fragment with a status line and a "Log in"/"Log out" button for the device's Facebook account
// (see Session); each tap reports the new session state through the status callback.
package com.facebook.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.GraphUser;

/**
 * A plain layout of a TextView and a Button stands in for the SDK fragment's profile picture, user
 * name and LoginButton.
 */
public class UserSettingsFragment extends Fragment {
	private Session.StatusCallback callback;
	private TextView status;
	private Button button;

	public void setSessionStatusCallback(Session.StatusCallback callback) {
		this.callback = callback;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final LinearLayout layout = new LinearLayout(inflater.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		status = new TextView(inflater.getContext());
		button = new Button(inflater.getContext());
		layout.addView(status);
		layout.addView(button);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Session session = Session.getActiveSession(getActivity());
				Exception exception = null;
				if (session.isOpened())
					session.closeAndClearTokenInformation();
				else if (!session.open())
					exception = new IllegalStateException("No Facebook account on this device");
				update(session);
				// The callback runs only after a tap here, whereas the SDK fragment calls it on
				// every session state change it tracks.
				if (callback != null)
					callback.call(session, session.getState(), exception);
			}
		});
		update(Session.getActiveSession(getActivity()));
		return layout;
	}

	void update(Session session) {
		button.setText(session.isOpened() ? "Log out" : "Log in");
		status.setText(session.isOpened() ? "Logged in to Facebook" : "Not logged in to Facebook");
		if (session.isOpened())
			Request.newMeRequest(session, new Request.GraphUserCallback() {
				public void onCompleted(GraphUser user) {
					if (user != null)
						status.setText("Logged in to Facebook as " + user.getName());
				}
			}).executeAsync();
	}
}
