/*
 * Turns share intents from other apps into timeline items. handleExternal picks a handler by
 * action and MIME type. Plain text and HTML become TEXT items, and single or multiple image
 * streams become IMAGEURL items. Geo URIs and any other input give nothing. A handler that fails
 * returns null, so the returned list holds only non-null items and may be empty. onReceive does
 * nothing.
 */
package com.zalnovio.ubrowser.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalnovio.echo.Logger;
import com.zalnovio.ubrowser.timeline.TimelineFactory;
import com.zalnovio.ubrowser.timeline.TimelineItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class ShareReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		//TODO share into timeline.
	}

	public static List<TimelineItem> handleExternal(Intent intent) {
		final String action = intent.getAction();
		final String type = intent.getType();
		// Shares without a data URI give a null scheme, which matches none of the branches.
		final String scheme = intent.getData() != null ? intent.getData().getScheme() : null;
		List<TimelineItem> result = new LinkedList<TimelineItem>();
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				// Each single-item handler may return null for a missing extra or a build failure;
				// the loop below removes such entries.
				result.add(handleSendText(intent));
			} else if ("text/html".equals(type)) {
				result.add(handleSendHtml(intent));
			} else if (type.startsWith("image/")) {
				result.add(handleSendImage(intent));
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)
				&& type != null) {
			if (type.startsWith("image/")) {
				result.addAll(handleSendMultipleImages(intent));
			}
		} else if ("geo".equals(scheme)) {
			//ignore for now
		} 
		
		// Walking backward keeps removals from shifting indices not yet visited: for [a, null,
		// null], index 2 and then index 1 are removed, leaving [a].
		for (int i = result.size() -1 ; i >= 0; i--) {
			if(result.get(i) == null) {
				result.remove(i);
			}
		}
		return result;
	}

	static TimelineItem handleSendHtml(Intent intent) {
		if (!TextUtils.isEmpty(intent
				.getCharSequenceExtra(Intent.EXTRA_TEXT))) {
			// HTML text is read as a CharSequence, and toString keeps only its plain characters.
			return createTextItem(intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		}
		return null;
	}

	
	static TimelineItem handleSendText(Intent intent) {
		if (!TextUtils.isEmpty(intent.getStringExtra(Intent.EXTRA_TEXT))) {
			return createTextItem(intent.getStringExtra(Intent.EXTRA_TEXT));
		}
		return null;
	}


	static TimelineItem handleSendImage(Intent intent) {
		Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		return uri != null ? createItemFromUri(uri) : null;
	}
	
	private static TimelineItem createItemFromUri(Uri uri) {
		return createItem("IMAGEURL", "imageurl", uri.toString());
	}

	/** A text item: fromJSON percent-decodes text, so the shared text is encoded to come out as it was. */
	private static TimelineItem createTextItem(String text) {
		try {
			return createItem("TEXT", "text", URLEncoder.encode(text, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Logger.e(e);
			return null;
		}
	}

	/** An item of the given type, with a new id, the current time and origin "share", holding value under key. */
	private static TimelineItem createItem(String type, String key, String value) {
		try {
			return TimelineFactory.fromJSON(new JSONObject().put("id", UUID.randomUUID().toString())
					.put("sent", System.currentTimeMillis()).put("type", type).put("origin", "share").put(key, value));
		} catch (JSONException e) {
			Logger.e(e);
			return null;
		}
	}

	static List<TimelineItem> handleSendMultipleImages(Intent intent) {
		List<TimelineItem> result = new LinkedList<TimelineItem>();
		ArrayList<Uri> imageUris = intent
				.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		if (imageUris != null) {
			// Nulls are skipped per URI here, so one bad image does not drop the others.
			for (Uri uri : imageUris) {
				TimelineItem item = createItemFromUri(uri);
				if (item != null) {
					result.add(item);
				}
			}
		}
		return result;
	}

}
