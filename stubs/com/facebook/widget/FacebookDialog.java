// Stand-in for the Facebook SDK 3 FacebookDialog, for this project's build: the share dialog is
// available when the device has a Facebook account, and shows what it was given in an AlertDialog.
package com.facebook.widget;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.facebook.Session;

public class FacebookDialog {
	public enum ShareDialogFeature { SHARE_DIALOG }

	final Activity activity;
	final String text;

	FacebookDialog(Activity activity, String text) {
		this.activity = activity;
		this.text = text;
	}

	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		return AccountManager.get(context).getAccountsByType(Session.ACCOUNT_TYPE).length > 0;
	}

	public void present() {
		new AlertDialog.Builder(activity).setTitle("Share on Facebook").setMessage(text)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/** The given fields, one a line, skipping those not set. */
	static String join(String... fields) {
		final StringBuilder text = new StringBuilder();
		for (String field : fields)
			if (field != null)
				text.append(text.length() > 0 ? "\n" : "").append(field);
		return text.toString();
	}

	public static class ShareDialogBuilder {
		final Activity activity;
		String name, caption, description, link;

		public ShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public ShareDialogBuilder setName(String name) {
			this.name = name;
			return this;
		}

		public ShareDialogBuilder setCaption(String caption) {
			this.caption = caption;
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			this.description = description;
			return this;
		}

		public ShareDialogBuilder setLink(String link) {
			this.link = link;
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(activity, join(name, caption, description, link));
		}
	}
}
