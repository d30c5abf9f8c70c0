/*
 * Copies a timeline item to the system clipboard and reports the result with a long toast posted
 * through SafeHandler. Text items become a plain-text clip. Contact and URL items become an HTML
 * clip, with the manager's getSimpleContent as the plain fallback and getContactHtml or getUrlHtml
 * as the markup. Image items are fetched asynchronously through the shared Volley image loader,
 * written as a JPEG into the external cache directory and placed on the clipboard as a file URI.
 * Items of any other type are ignored and get no toast.
 */
package com.zalnovio.ubrowser.timeline;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.zalnovio.echo.SafeHandler;
import com.zalnovio.echo.network.ImageLoaderHelper;
import com.zalnovio.ubrowser.R;

import java.io.File;
import java.io.FileOutputStream;

class CopyToClipboardAction implements ContextAction {
	final TimelineManager manager;
	final TimelineItem item;

	CopyToClipboardAction(TimelineManager manager, TimelineItem item) {
		super();
		this.manager = manager;
		this.item = item;
	}

	@Override
	public Drawable getDrawable() {
		return manager.context.getResources().getDrawable(R.drawable.ic_menu_copy);
	}

	@Override
	public CharSequence getTitle() {
		return manager.context.getString(R.string.copy_to_clipboard);
	}

	/**
	 * Both the direct branches of execute and the image listener callbacks use this helper, so
	 * every toast reaches Toast.makeText inside a Runnable handed to SafeHandler.post.
	 */
	void showToast(final Activity activity, final int textResId) {
		SafeHandler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(activity, textResId, Toast.LENGTH_LONG).show();
			}
		});

	}

	@Override
	public void execute(final Activity activity) {
		// The clipboard comes from the manager's context, not the activity. It is final so the
		// anonymous image listener below can capture it.
		final ClipboardManager clipBoard = (ClipboardManager) manager.context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (item instanceof TimelineImageItem) {
			final String url = ((TimelineImageItem) item).getMediaUrl();
			ImageLoaderHelper.getAsyncImageLoader().get(url, new ImageListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					showToast(activity, R.string.copy_to_clipboard_error);
				}

				@Override
				public void onResponse(final ImageContainer container, boolean isImmediate) {
					// Volley's ImageLoader first calls onResponse immediately with a null bitmap
					// when the image is not cached. A second call then arrives with the bitmap, or
					// onErrorResponse fires instead. Returning here waits for that later call.
					if (isImmediate && container.getBitmap() == null) {
						return; // do nothing, let the handler handle
					}
					// Each copy writes a new file named after the current milliseconds, so
					// repeated copies never overwrite one another. Nothing here deletes these
					// files.
					File file = new File(manager.context.getExternalCacheDir(), String.format("%s_ubrowser.jpg",
							System.currentTimeMillis()));
					try {
						FileOutputStream fileOutputStream = new FileOutputStream(file);
						container.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
						fileOutputStream.close();
						// The clip declares image/jpeg, which matches the JPEG format used at
						// quality 100 above. The item carries only the file URI, not the image
						// bytes.
						clipBoard.setPrimaryClip(new ClipData("Timeline Image", new String[] { "image/jpeg" }, new ClipData.Item(Uri.fromFile(file))));
						showToast(activity, R.string.copy_to_clipboard_done);

					} catch (Exception ex) {
						// Any exception from opening, compressing, closing or setting the clip
						// leads to the same error toast as a failed download.
						showToast(activity, R.string.copy_to_clipboard_error);
					}

				}
			});
		} else if (item instanceof TimelineTextItem) {
			clipBoard.setPrimaryClip(ClipData.newPlainText("Timeline text", ((TimelineTextItem) item).getText()));
			showToast(activity, R.string.copy_to_clipboard_done);
		} else if (item instanceof TimelineContactItem) {
			// The clip label is fixed. The second argument is the plain-text fallback for apps
			// that cannot paste HTML, and the third is the HTML itself.
			clipBoard.setPrimaryClip(ClipData.newHtmlText("Timeline contact",manager.getSimpleContent(item),manager.getContactHtml((TimelineContactItem) item)));
			showToast(activity, R.string.copy_to_clipboard_done);
		} else if (item instanceof TimelineUrlItem) {
			TimelineUrlItem url = (TimelineUrlItem) item;
			clipBoard.setPrimaryClip(ClipData.newHtmlText("Timeline link",manager.getSimpleContent(item),manager.getUrlHtml(url)));
			showToast(activity, R.string.copy_to_clipboard_done);
		}

	}
}
