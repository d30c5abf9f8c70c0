/*
 * Central timeline service. It keeps one Synchronizer per social user and one per chunk item,
 * updates the timeline content provider for delete, restore and favourite, and builds the context
 * menu of actions and share targets for an item. getContextIntent chooses actions by item type and
 * asks the package manager for matching activities. For images it first downloads the bitmap and
 * caches it as a file, then hands the result to the caller's callback. getContent,
 * getSimpleContent, getContactHtml and getUrlHtml produce the HTML and plain forms of items that
 * the action classes also use. A valid social profile change starts a sync.
 */
package com.zalnovio.ubrowser.timeline;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalnovio.echo.Callback;
import com.zalnovio.echo.Cancelable;
import com.zalnovio.echo.IContextProvider;
import com.zalnovio.echo.IPreload;
import com.zalnovio.echo.Logger;
import com.zalnovio.echo.SafeHandler;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.drawable.DownloadDrawable;
import com.zalnovio.echo.events.IEventManager;
import com.zalnovio.echo.helpers.ImageUtils;
import com.zalnovio.echo.helpers.JSONHelpers;
import com.zalnovio.echo.helpers.PropertyUtils;
import com.zalnovio.echo.network.IRequestManager;
import com.zalnovio.echo.network.ImageLoaderHelper;
import com.zalnovio.echo.network.NetworkResult;
import com.zalnovio.echo.threading.ThreadUtils.Factory;
import com.zalnovio.ubrowser.Common;
import com.zalnovio.ubrowser.R;
import com.zalnovio.ubrowser.data.TimelineProvider;
import com.zalnovio.ubrowser.data.TimelineProvider.Types;
import com.zalnovio.ubrowser.social.ISocialManager;
import com.zalnovio.ubrowser.social.SocialProfile;
import com.zalnovio.ubrowser.social.SocialProfileChangedListener;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimelineManager implements IPreload, SocialProfileChangedListener, ITimelineManager {
	/**
	 * Returned when a call registers nothing, so callers can always call cancel().
	 */
	static final Cancelable EMPTY_CANCELABLE = new Cancelable() {

		@Override
		public void cancel() {

		}
	};
	final static String[] SYNCHRONIZE_PROJECTION = new String[] { "date" };
	/**
	 * Keyed by social id and guarded by synchronizing on the map itself. Entries are never removed
	 * here.
	 */
	final Map<String, Synchronizer> synchronizerMap = new HashMap<String, Synchronizer>();

	/**
	 * Keyed by chunk item id and guarded by synchronizing on the map itself.
	 */
	final Map<String, Synchronizer> chunkedSynchronizerMap = new HashMap<String, Synchronizer>();
	/**
	 * Resolved from ServiceLocator during field initialisation, so the context provider must be
	 * registered before this class is constructed.
	 */
	final Context context = ServiceLocator.getService(IContextProvider.class).getContext();
	final ContentResolver mContentResolver = context.getContentResolver();
	final PackageManager packageManager;
	public static final String TIMELINE_SYNC = "timeline_sync";

	public TimelineManager() {
		// Registers for profile change events, which lead to onSocialProfileChanged.
		ServiceLocator.getService(IEventManager.class).addEvent(SocialProfileChangedListener.class, this, -1);
		packageManager = context.getPackageManager();
	}

	@Override
	public Cancelable syncTimeline(final boolean continues, final Callback<Long> callback) {
		final String id = ServiceLocator.getService(ISocialManager.class).getActiveUser().getId();

		Synchronizer synchronizer;
		synchronized (synchronizerMap) {
			synchronizer = synchronizerMap.get(id);
			// The continues flag matters only when the synchronizer is first created. Later calls
			// reuse it with its original mode.
			if (synchronizer == null) {
				synchronizer = new Synchronizer(this, continues, id);
				synchronizerMap.put(id, synchronizer);
			}
		}
		final Synchronizer finalSynchronizer = synchronizer;
		synchronizer.synchronizeMessages(callback);
		// Cancelling only removes this caller's callback. The sync itself keeps running for any
		// other listeners.
		return new Cancelable() {

			@Override
			public void cancel() {
				finalSynchronizer.removeCallback(callback);
			}
		};
	}

	@Override
	public Cancelable syncTimeline(final TimelineChunkItem item, final Callback<Long> cb) {
		final String id = ServiceLocator.getService(ISocialManager.class).getActiveUser().getId();

		Synchronizer synchronizer;
		synchronized (chunkedSynchronizerMap) {
			synchronizer = chunkedSynchronizerMap.get(item.getId());
			if (synchronizer == null) {
				synchronizer = new Synchronizer(this, item, id);
				chunkedSynchronizerMap.put(item.getId(), synchronizer);
			} else if (cb == null) {
				return EMPTY_CANCELABLE;
			}
		}
		final Synchronizer finalSynchronizer = synchronizer;
		synchronizer.synchronizeMessages(cb);
		return new Cancelable() {

			@Override
			public void cancel() {
				finalSynchronizer.removeCallback(cb);
			}
		};

	}

	@Override
	public TimelineItem findItem(String id) {
		TimelineItem rv = null;
		if (id != null) {
			Uri uri = TimelineProvider.getTimelineItemUri(id);
			Cursor cursor = mContentResolver.query(uri, TimelineProvider.TIMELINE_LIST_PROJECTION, null, null, null);
			// Only the first row is used. A null id or no matching row gives null.
			if (cursor.moveToNext()) {
				rv = TimelineFactory.fromCursor(cursor);
			}
			cursor.close();
		}
		return rv;
	}

	@Override
	public void delete(TimelineItem item, boolean permanent) {

		Uri uri = TimelineProvider.getTimelineItemUri(item.getId());
		// A permanent delete removes the row locally and asks the server to delete the item, only
		// logging the response. Otherwise the row is soft-deleted with _deleted=1, which restore
		// sets back to 0.
		if (permanent) {
			mContentResolver.delete(uri, null, null);
			String url = Common
					.formatUrl("{@service://TIMELINE_DELETE_ITEM}", false, PropertyUtils.createSingleFinder("id", item.getId()));
			Callback<NetworkResult<JSONObject>> callback = new Callback<NetworkResult<JSONObject>>() {
				@Override
				public void callback(NetworkResult<JSONObject> result) {
					Logger.d(result.getResult().toString());

				}

				@Override
				public void error(Throwable exception) {
					Logger.e(exception);
				}
			};
			ServiceLocator.getService(IRequestManager.class).get().json(url, callback);
		} else {
			ContentValues values = new ContentValues(1);
			values.put("_deleted", 1);
			mContentResolver.update(uri, values, null, null);
		}
	}

	@Override
	public void restore(TimelineItem item) {

		Uri uri = TimelineProvider.getTimelineItemUri(item.getId());
		ContentValues values = new ContentValues(1);
		values.put("_deleted", 0);
		mContentResolver.update(uri, values, null, null);

	}

	@Override
	public void favorite(TimelineItem item, boolean favorite) {
		int fav = favorite ? 1 : 0;
		Uri uri = TimelineProvider.getTimelineItemUri(item.getId());

		ContentValues values = new ContentValues(1);
		values.put("_favorited", fav);
		// The selection adds an item_id condition on top of the item URI.
		mContentResolver.update(uri, values, "item_id=" + item.getId(), null);
	}

	List<ContextAction> getInternalContextIntents(final TimelineItem item) {
		List<ContextAction> rv = new LinkedList<ContextAction>();
		// Non-image items start with a copy-to-clipboard action. Images get none here, and their
		// save action is added after the download in getContextIntent.
		if (!(item instanceof TimelineImageItem)) {
			rv.add(new CopyToClipboardAction(TimelineManager.this, item));
		}
		return rv;
	}

	public CharSequence getContent(TimelineItem item) {
		CharSequence text = null;
		if (item instanceof TimelineUrlItem) {
			text = Html.fromHtml(getUrlHtml((TimelineUrlItem) item));
		} else if (item instanceof TimelineContactItem) {
			text = Html.fromHtml(getContactHtml((TimelineContactItem) item));
		} else if (item instanceof TimelineTextItem) {
			// The text item is followed by the share footer string, while getSimpleContent returns
			// the bare text.
			text = new StringBuilder(((TimelineTextItem) item).getText()).append(context.getString(R.string.share_footer));
		}
		return text;
	}

	public CharSequence getSimpleContent(TimelineItem item) {
		CharSequence text = null;
		if (item instanceof TimelineUrlItem) {
			final TimelineUrlItem url = (TimelineUrlItem) item;
			text = String.format("%s\n%s", url.getPageTitle(), url.getPageUrl());
		} else if (item instanceof TimelineContactItem) {
			TimelineContactItem contact = (TimelineContactItem) item;
			// Each non-empty field adds one line. If all are empty, the result is an empty
			// builder, not null.
			StringBuilder sb = new StringBuilder();
			if (!TextUtils.isEmpty(contact.getName())) {
				sb.append(contact.getName() + "\n");
			}
			if (!TextUtils.isEmpty(contact.getEmail())) {
				sb.append("email: ").append(contact.getEmail() + "\n");
			}
			if (!TextUtils.isEmpty(contact.getPhone())) {
				sb.append("phone: ").append(contact.getPhone() + "\n");
			}
			text = sb;
		} else if (item instanceof TimelineTextItem) {
			text = ((TimelineTextItem) item).getText();
		}
		return text;
	}

	final String getContactHtml(TimelineContactItem contact) {
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(contact.getName())) {
			sb.append("<strong>").append(contact.getName()).append("</strong><br/>");
		}
		if (!TextUtils.isEmpty(contact.getEmail())) {
			sb.append("<strong>email</strong> <a href='mailto:").append(contact.getEmail()).append("'>")
					.append(contact.getEmail()).append("</a><br/>");
		}
		if (!TextUtils.isEmpty(contact.getPhone())) {
			sb.append("<strong>phone</strong> <a href='tel:").append(contact.getPhone()).append("'>")
					.append(contact.getPhone()).append("</a><br/>");
		}
		// The share footer is appended even when no contact field was written.
		return sb.append(context.getString(R.string.share_footer)).toString();
	}

	final String getUrlHtml(TimelineUrlItem item) {
		// The arguments fill the share_url_format string in this order: type name, page URL, page
		// title.
		return context.getString(R.string.share_url_format, Types.getTypeName(item.getType()), item.getPageUrl(), item.getPageTitle());
	}

	void saveToGallery(final TimelineItem item, final Bitmap bitmap) {
		// Saves into a U Express subfolder of the app's external pictures directory, with a
		// millisecond timestamp in the file name.
		File out = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/U Express"), String.format(
				"timeline_%s.jpg", System.currentTimeMillis()));
		try {
			FileOutputStream stream = new FileOutputStream(out);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			stream.close();
			// The media scan makes the new file visible to gallery apps. The completion listener
			// does nothing.
			MediaScannerConnection.scanFile(context, new String[] { out.getAbsolutePath() }, null,
					new MediaScannerConnection.OnScanCompletedListener() {

						@Override
						public void onScanCompleted(String path, Uri uri) {

						}
					});
			// The image is also added to an album entry titled with the item's subject.
			ImageUtils.addToImageAlbum(context, item.getSubject(), out.getAbsolutePath(),
					String.format("Timeline item added at %s", item.getDate()));
			SafeHandler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(context, R.string.timeline_saved, Toast.LENGTH_SHORT).show();
				}
			});
		} catch (Exception ex) {
			Logger.e(ex);
			SafeHandler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(context, R.string.timeline_save_error, Toast.LENGTH_LONG).show();

				}
			});
		}

	}

	@Override
	public void getContextIntent(final TimelineItem item, final Callback<ContextOptions> callback) {
		try {

			final List<ContextAction> actions = getInternalContextIntents(item);
			final List<ContextAction> shareActions = new LinkedList<ContextAction>();
			// Only this branch calls the callback asynchronously, from the image listener. All
			// other branches call it before this method returns.
			if (item instanceof TimelineImageItem) { // image
				final String url = ((TimelineImageItem) item).getMediaUrl();
				ImageLoaderHelper.getAsyncImageLoader().get(url, new ImageListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						callback.error(error);
					}

					@Override
					public void onResponse(final ImageContainer container, boolean isImmediate) {
						// Same Volley pattern as the clipboard copy: skip the immediate empty
						// response and wait for the loaded bitmap or an error.
						if (isImmediate && container.getBitmap() == null) {
							return; // do nothing, let the handler handle
						}
						File file = new File(context.getExternalCacheDir(), String.format("%s_ubrowser.jpg",
								System.currentTimeMillis()));
						try {
							FileOutputStream fileOutputStream = new FileOutputStream(file);
							container.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
							fileOutputStream.close();
							Intent intent = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM,
									Uri.fromFile(file));
							// The save action captures the image container, so saving later reuses
							// the bitmap already downloaded.
							actions.add(new TimelineAction(TimelineManager.this, new Runnable() {

								@Override
								public void run() {
									saveToGallery(item, container.getBitmap());

								}
							}, R.string.save, R.drawable.ic_menu_save));
							// MATCH_DEFAULT_ONLY limits the share targets to activities that
							// accept the default category.
							List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
							for (ResolveInfo resolveInfo : apps) {
								shareActions.add(new TimelineAction(TimelineManager.this, intent, resolveInfo));
							}
							callback.callback(new TimelineContextOptions(actions, shareActions, "Share on ...", null));

						} catch (Exception ex) {
							callback.error(ex);
						}

					}
				});
			} else if (item instanceof TimelineLocationItem) {
				// The item's coordinates are turned into a geo: URI so map apps can match the view
				// intent.
				String coords = "geo:" + ((TimelineLocationItem) item).getCoords();

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(coords));
				List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, 0);
				for (ResolveInfo resolveInfo : apps) {
					actions.add(new TimelineAction(TimelineManager.this, intent, resolveInfo));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/html");
				intent.putExtra(Intent.EXTRA_SUBJECT, ((TimelineLocationItem) item).getPageTitle());
				intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getUrlHtml((TimelineUrlItem) item)));
				apps = packageManager.queryIntentActivities(intent, 0);
				for (ResolveInfo resolveInfo : apps) {
					shareActions.add(new TimelineAction(TimelineManager.this, intent, resolveInfo));
				}

				// Location items get no copy action from the code above the callback, and no
				// default action.
				callback.callback(new TimelineContextOptions(actions, shareActions, "Options", null));

			} else {
				// Contacts get a dialer action when a phone number is present and an email
				// composer action when an email is present. Each action is offered for every
				// matching app.
				if (item instanceof TimelineContactItem) {
					TimelineContactItem contact = (TimelineContactItem) item;
					if (!TextUtils.isEmpty(contact.getPhone())) {
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:" + contact.getPhone()));
						List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, 0);
						for (ResolveInfo resolveInfo : apps) {
							actions.add(new TimelineAction(TimelineManager.this, intent, resolveInfo));
						}
					}
					if (!TextUtils.isEmpty(contact.getEmail())) {
						Intent intent = new Intent(Intent.ACTION_SENDTO);
						intent.setData(Uri.parse("mailto:" + contact.getEmail()));
						intent.putExtra(Intent.EXTRA_EMAIL, new String[] { contact.getEmail() });
						List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, 0);
						for (ResolveInfo resolveInfo : apps) {
							actions.add(new TimelineAction(TimelineManager.this, intent, resolveInfo));
						}
					}
				} else {

					Intent intent = null;
					ResolveInfo app;
					if (item instanceof TimelineVideoItem) {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(((TimelineVideoItem) item).getMediaUrl()));
						// resolveActivity returns the user's preferred handler. When validActivity
						// rejects the result, every matching player is listed instead.
						app = packageManager.resolveActivity(intent, 0);
						if (validActivity(app)) {
							actions.add(new TimelineAction(TimelineManager.this, intent, app));
						} else {
							// list all media players
							List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
							for (ResolveInfo resolveInfo : apps) {
								actions.add(new TimelineAction(TimelineManager.this, intent, resolveInfo));
							}
						}
					} else if (item instanceof TimelineUrlItem) {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(((TimelineUrlItem) item).getPageUrl()));
						app = packageManager.resolveActivity(intent, 0);
						if (validActivity(app)) {
							actions.add(new TimelineAction(TimelineManager.this, intent, app));
						} else {
							// list all browsers
							List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
							for (ResolveInfo resolveInfo : apps) {
								actions.add(new TimelineAction(TimelineManager.this, intent, resolveInfo));
							}
						}

					}
				}
				// Share targets are added for every item type that reaches this branch.
				// addSendActions adds nothing when getContent returns null.
				addSendActions(item, shareActions);
				callback.callback(new TimelineContextOptions(actions, shareActions, "Options", null));
			}
		} catch (Exception exception) {
			callback.error(exception);
		}
	}

	/**
	 * A null result, or one owned by the "android" package, counts as invalid. The latter means
	 * the system would ask the user to choose.
	 */
	private boolean validActivity(ResolveInfo app) {
		boolean rv = app != null && app.activityInfo != null;
		if (rv) {
			if ("android".equals(app.activityInfo.packageName)) {
				rv = false;
				// don't return default = ask action
			}
		}
		return rv;
	}

	private void addSendActions(TimelineItem item, List<ContextAction> toList) {

		// getContent is null for item types other than URL, contact and text, so those items get
		// no intent share targets. URL items still get the Facebook action first.
		CharSequence text = getContent(item);
		if (item instanceof TimelineUrlItem) {
			toList.add(new FacebookShareAction(TimelineManager.this, context, item));
		}
		if (text != null) {

			CharSequence simpleText = getSimpleContent(item);
			Intent htmlIntent = new Intent(Intent.ACTION_SEND);

			htmlIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_item_type, Types.getTypeName(item.getType())));
			htmlIntent.putExtra(Intent.EXTRA_HTML_TEXT, text);
			htmlIntent.putExtra(Intent.EXTRA_TEXT, text);

			htmlIntent.setType("text/html");
			List<ResolveInfo> apps = null;
			String action = null;
			// Package/class keys remove duplicates between the HTML and text target lists. The
			// pre-seeded key keeps that one activity out of the HTML list and, through the check
			// below, the text list too.
			Set<String> shareKeys = new HashSet<String>();

			// collect valid html share actions
			shareKeys.add("com.google.android.apps.docs/com.google.android.apps.docs.app.SendTextToClipboardActivity");
			apps = packageManager.queryIntentActivities(htmlIntent, 0);
			for (ResolveInfo resolveInfo : apps) {
				action = String.format("%s/%s", resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
				if (!shareKeys.contains(action)) {
					shareKeys.add(action);
					// All HTML actions share one htmlIntent instance. TimelineAction copies it
					// before binding a component.
					toList.add(new TimelineAction(TimelineManager.this, htmlIntent, resolveInfo));
				}
			}

			// collect valid text share actions
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, simpleText);
			intent.setType("text/plain");
			apps = packageManager.queryIntentActivities(intent, 0);
			for (ResolveInfo resolveInfo : apps) {
				action = String.format("%s/%s", resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
				// don't share facebook url
				if ((item instanceof TimelineUrlItem) && action.contains(".facebook.")) {
					continue;
				}
				// Text targets are not added when the same activity is already offered for HTML.
				if (!shareKeys.contains(action)) {
					toList.add(new TimelineAction(TimelineManager.this, intent, resolveInfo));
				}
			}
		}
	}

	@Override
	public void addToDb(String socialId, Collection<TimelineItem> items) {
		for (TimelineItem item : items) {
			// Items that are not DataSavable, including null entries, are skipped without notice.
			if (item instanceof DataSavable) {
				addToDb(socialId, (DataSavable) item);
			}
		}
	}

	@Override
	public Drawable getIcon(TimelineItem item) {
		Drawable rv = null;
		if (item != null) {
			if (item.getPartner() != null && item.getPartner().getImageUrl() != null) {
				// A partner image URL gives a downloading drawable. Otherwise the launcher icon is
				// used with its level set from the item type.
				rv = new DownloadDrawable(context.getResources(), item.getPartner().getImageUrl(), null).download();
			} else {
				rv = context.getResources().getDrawable(R.drawable.ic_launcher);
				rv.setLevel(Types.getTypeLevel(item.getType()));
			}
		}
		return rv;
	}

	/**
	 * Reads the pull.json asset, maps each object in its "data" array to a timeline item, and
	 * inserts them for the given social id. Any parse or read failure is only logged.
	 */
	void importAssets(String socialId) {
		Context context = ServiceLocator.getService(IContextProvider.class).getContext();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(context.getAssets().open("pull.json")));

			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}

			JSONObject object = new JSONObject(sb.toString());
			JSONArray items = object.optJSONArray("data");
			List<TimelineItem> list = JSONHelpers.map(items, new Factory<Object, TimelineItem>() {

				@Override
				public TimelineItem build(Object o) {
					if (o instanceof JSONObject) {
						return TimelineFactory.fromJSON((JSONObject) o);
					}
					// Non-object array entries map to null. addToDb then skips them, since null
					// fails the DataSavable check.
					return null;
				}
			});
			addToDb(socialId, list);

		} catch (Exception ex) {
			Logger.e(ex);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Logger.e(e);
				}
			}
		}
	}

	void addToDb(String socialId, DataSavable item) {
		mContentResolver.insert(TimelineProvider.getTimelineContentUri(socialId), item.getContentValues());
	}

	@Override
	public void onSocialProfileChanged(SocialProfile newProfile) {
		// Invalid profiles are ignored. A valid one starts a non-continuous sync with no callback.
		if (newProfile.isValid()) {
			syncTimeline(false, null);
		}

	}

}
