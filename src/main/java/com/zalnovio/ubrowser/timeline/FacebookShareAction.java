/*
 * Shares a timeline item through the Facebook SDK. It uses the native share dialog when
 * FacebookDialog reports that dialog can be presented, and otherwise falls back to a web feed
 * dialog. Both paths describe the item with the manager's getSimpleContent and a caption built
 * from the share_item_type string and the item's type name. Only URL items get a link attached.
 */
package com.zalnovio.ubrowser.timeline;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.zalnovio.ubrowser.R;
import com.zalnovio.ubrowser.data.TimelineProvider.Types;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

class FacebookShareAction implements ContextAction {
	final TimelineManager manager;
	final Context context;
	final TimelineItem item;
	final Resources resources;

	FacebookShareAction(TimelineManager manager, Context context, TimelineItem item) {
		super();
		this.manager = manager;
		this.context = context;
		this.item = item;
		this.resources = context.getResources();
	}

	@Override
	public Drawable getDrawable() {
		return resources.getDrawable(R.drawable.ic_menu_share_facebook);
	}

	@Override
	public CharSequence getTitle() {
		// Unlike the drawable, the title is a fixed literal rather than a string resource.
		return "Share";
	}

	@Override
	public void execute(Activity activity) {
		// This asks the SDK whether the native share dialog is available for this activity. The
		// answer picks between presenting that dialog and showing the web dialog.
		if (FacebookDialog.canPresentShareDialog(activity, FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(activity).setName(
					context.getString(R.string.share_item_type, Types.getTypeName(item.getType()))).setCaption(
					context.getString(R.string.share_item_type, Types.getTypeName(item.getType()))).setDescription(
					manager.getSimpleContent(item).toString());
			if (item instanceof TimelineUrlItem) {
				builder.setLink(((TimelineUrlItem) item).getPageUrl());
			}
			builder.build().present();

		} else {

			// The web fallback sets only caption and description, with no name, so its text
			// differs slightly from the native dialog's.
			WebDialog.FeedDialogBuilder builder = new WebDialog.FeedDialogBuilder(activity)
					.setCaption(context.getString(R.string.share_item_type, Types.getTypeName(item.getType())))
					.setDescription(manager.getSimpleContent(item).toString());
			if (item instanceof TimelineUrlItem) {
				builder.setLink(((TimelineUrlItem) item).getPageUrl());
			}
			builder.build().show();

		}
	}

}
