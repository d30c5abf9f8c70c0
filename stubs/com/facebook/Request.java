// Stand-in for the Facebook SDK 3 Request, for this project's build: only the "me" request,
// answered on the main looper from the session's account (its name is the user's id and name,
// and the e-mail when it holds '@'); null when the session is not open.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

public class Request {
	final Session session;
	final GraphUserCallback callback;

	Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public void executeAsync() {
		final Map<String, Object> properties = new HashMap<String, Object>();
		if (session.isOpened()) {
			final String name = session.account.name;
			properties.put("id", name);
			properties.put("name", name);
			if (name.contains("@"))
				properties.put("email", name);
		}
		final GraphUser user = properties.isEmpty() ? null : new GraphUser() {
			public String getId() {
				return (String) properties.get("id");
			}

			public String getName() {
				return (String) properties.get("name");
			}

			public Object getProperty(String propertyName) {
				return properties.get(propertyName);
			}
		};
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onCompleted(user);
			}
		});
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user);
	}
}
