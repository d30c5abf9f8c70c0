// Stand-in for the Facebook SDK 3 WebDialog, for this project's build: the feed dialog is an
// AlertDialog showing what it was given.
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;

public class WebDialog extends AlertDialog {
	WebDialog(Context context, String text) {
		super(context);
		setTitle("Post to Facebook");
		setMessage(text);
	}

	public static class FeedDialogBuilder {
		final Context context;
		String caption, description, link;

		public FeedDialogBuilder(Context context) {
			this.context = context;
		}

		public FeedDialogBuilder setCaption(String caption) {
			this.caption = caption;
			return this;
		}

		public FeedDialogBuilder setDescription(String description) {
			this.description = description;
			return this;
		}

		public FeedDialogBuilder setLink(String link) {
			this.link = link;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, FacebookDialog.join(caption, description, link));
		}
	}
}
