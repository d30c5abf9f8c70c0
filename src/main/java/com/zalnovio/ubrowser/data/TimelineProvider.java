/*
 * Serves a SQLite table named timeline through an Android content provider and helps screens load
 * it with LoaderManager. The URI matcher sorts three URI shapes: all rows, the rows of one social
 * id, and one row by item id. Queries add a _deleted=0 filter. Inserts, deletes and updates that
 * change rows notify the per-social-id URI, which is the URI the CursorLoaders from initLoader
 * watch, so those loaders reload. The static initLoader turns item types and a favorites flag into
 * a where clause carried in a Bundle. The nested classes hold the column names and the stored type
 * strings with their display names and numeric levels.
 */
package com.zalnovio.ubrowser.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.zalnovio.echo.Cancelable;
import com.zalnovio.echo.IContextProvider;
import com.zalnovio.echo.Logger;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.ubrowser.social.ISocialManager;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class TimelineProvider extends ContentProvider {
	static AtomicInteger loaderCounter = new AtomicInteger(500);

	public static final String AUTHORITY = "com.zalnovio.ubrowser.provider.Timeline";

	/**
	 * This path is not among the matcher's patterns; insert appends the item id to it to build the
	 * URI it notifies and returns for non-social inserts.
	 */
	public static final Uri GLOBAL_CONTENT_URI = Uri
			.parse("content://com.zalnovio.ubrowser.provider.Timeline/timeline");
	public static final Uri TIMELINE_CONTENT_URI = Uri
			.parse("content://com.zalnovio.ubrowser.provider.Timeline/timeline/timeline");
	public static final Uri SOCIAL_TIMELINE_CONTENT_URI = Uri
			.parse("content://com.zalnovio.ubrowser.provider.Timeline/timeline/timeline/social");

	public static final String TABLE_NAME = "timeline";
	
	// Columns read by the timeline list loader
	public static final String[] TIMELINE_LIST_PROJECTION = new String[] {
			TimelineConstants._ID, TimelineConstants.SOCIAL_ID,
			TimelineConstants.ITEM_ID, TimelineConstants.TIMESTAMP,
			TimelineConstants.DATE, TimelineConstants.TYPE,
			TimelineConstants.SOURCE, TimelineConstants.ORIGIN,
			TimelineConstants.URL_TITLE, TimelineConstants.URL_IMAGE,
			TimelineConstants.URL_URL, TimelineConstants.MEDIA,
			TimelineConstants.COORDS, TimelineConstants.MIME,
			TimelineConstants.CONTENT, TimelineConstants.CONTACT_NAME,
			TimelineConstants.CONTACT_EMAIL, TimelineConstants.CONTACT_PHONE,
			TimelineConstants.PARTNER_URL, TimelineConstants.PARTNER_PACKAGE,
			TimelineConstants.PARTNER_NAME, TimelineConstants.PARTNER_ICON, TimelineConstants.FAVORITED};

	/**
	 * Codes returned by URI_MATCHER.match; any other URI gives NO_MATCH (-1) and reaches the
	 * default branches, which throw.
	 */
	private static final int TIMELINE_MESSAGES = 1;
	private static final int SOCIAL_TIMELINE_MESSAGES = 2;
	private static final int TIMELINE_ID = 3;

	private static final UriMatcher URI_MATCHER;

	// prepare the UriMatcher
	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		// The three shapes are .../timeline/timeline, .../timeline/timeline/<item id> and
		// .../timeline/timeline/social/<social id>; each "*" matches exactly one path segment.
		URI_MATCHER.addURI(AUTHORITY, TABLE_NAME + "/" + TABLE_NAME
				+ "/social/*", SOCIAL_TIMELINE_MESSAGES);
		URI_MATCHER.addURI(AUTHORITY, TABLE_NAME + "/" + TABLE_NAME + "/*",
				TIMELINE_ID);
		URI_MATCHER.addURI(AUTHORITY, TABLE_NAME + "/" + TABLE_NAME,
				TIMELINE_MESSAGES);
	}
	
	/**
	 * Incremented before it is read, so the first id handed out is 2.
	 */
	static final AtomicInteger loaderIds = new AtomicInteger(1);

	/**
	 * Set in onCreate, which the platform runs before any query, insert, update or delete call
	 * reaches the provider.
	 */
	private SQLiteOpenHelper mOpenHelper; // A dbHelper implementation

	/**
	 * The arguments do not affect the result: each call returns the next counter value, so two
	 * calls with the same social id and types get different ids.
	 */
	public static synchronized int getLoaderId(String socialId, String... types) {
		return loaderIds.incrementAndGet();
	}

	/**
	 * Uri.encode keeps the id in one segment, so "a/b" becomes .../social/a%2Fb, and
	 * getLastPathSegment in the provider methods decodes it back to "a/b".
	 */
	public static final Uri getTimelineContentUri(String socialId) {
		return Uri.withAppendedPath(SOCIAL_TIMELINE_CONTENT_URI,
				Uri.encode(socialId));
	}
	
	/**
	 * Builds the single-item URI from an encoded item id; update and query match the decoded last
	 * segment against item_id.
	 */
	public static final Uri getTimelineItemUri(String itemId) {
		return Uri.withAppendedPath(TIMELINE_CONTENT_URI,
				Uri.encode(itemId));
	}	

	/**
	 * Puts the URI's id first so it binds to the "?" that delete and update place before the
	 * caller's where. Example: ("42", ["URL"]) gives ["42", "URL"], and a null or empty array
	 * gives ["42"].
	 */
	static String[] prependValue(String value, String[] values) {
		String[] selectionArgs;
		if (values != null && values.length != 0) {
			selectionArgs = new String[values.length + 1];
			selectionArgs[0] = value;
			for (int i = 0; i < values.length; i++) {
				selectionArgs[i + 1] = values[i];
			}
		} else {
			selectionArgs = new String[] { value };
		}
		return selectionArgs;
	}

	@SuppressWarnings("unchecked")
	public static Cancelable initLoader(final String socialId,
			final String[] types, final SimpleLoaderCallback<Cursor> callback,
			final LoaderManager loaderManager, final boolean favoritesOnly) {

		int loaderId = getLoaderId(socialId, types);
		// Holds whatever loader the manager already has under the new id; the choice between
		// restart and init below depends on it.
		Loader<Cursor> oldLoader = loaderManager.getLoader(loaderId);

		Bundle params = new Bundle(2);
		params.putString(TimelineConstants.SOCIAL_ID, socialId);
		// Example: types ["URL", "TEXT"] with favoritesOnly gives "type IN ('CHUNK', 'URL',
		// 'TEXT') and _favorited=1"; 'CHUNK' is added whenever any type is given.
		final StringBuilder sql = new StringBuilder("");
		if (types != null && types.length > 0) {
			sql.append(TimelineConstants.TYPE + " IN (");
			sql.append("'CHUNK'");
			for (String type : types) {
				sql.append(", '" + type + "'");
			}
			sql.append(")");
		}
		if(favoritesOnly) {
			if(sql.length() > 0) {
				sql.append(" and ");
			} 
			sql.append(TimelineConstants.FAVORITED + "=1");
		}
		// With no types and no favorites filter the "where" key is left out, getString returns
		// null, and the loader reads every non-deleted row of the social id.
		if(sql.length() > 0) {
			params.putString("where", sql.toString());
		}
		// Shared by the callbacks and the returned Cancelable; once set, load results are no
		// longer passed on to the callback.
		final AtomicBoolean canceled = new AtomicBoolean(false);
		final AtomicReference<Loader<Cursor>> reference = new AtomicReference<Loader<Cursor>>();

		LoaderCallbacks<Cursor> loaderCallbacks = new LoaderCallbacks<Cursor>() {

			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle params) {
				// The social id and where clause come from the Bundle the manager passes in, which
				// is the params built above.
				Uri uri = getTimelineContentUri(params
						.getString(TimelineConstants.SOCIAL_ID));
				// Newest rows come first here ("date DESC"), while the provider's own default for
				// an empty sort order is oldest first.
				return new CursorLoader(ServiceLocator.getService(
						IContextProvider.class).getContext(), uri,
						TIMELINE_LIST_PROJECTION, params.getString("where"), null,
						TimelineConstants.NEWEST_SORT_ORDER);
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
				if (!canceled.get()) {
					callback.onCursorChanged(cursor);
				}
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
				// Passing null lets the callback drop its cursor before the loader closes it.
				if (!canceled.get()) {
					callback.onCursorChanged(null);
				}
			}
		};

		// A loader already reset under this id is recreated with the new params; otherwise
		// LoaderManager.initLoader reuses an existing loader with that id or creates one.
		if (oldLoader != null && oldLoader.isReset()) {
			reference.set(loaderManager.restartLoader(loaderId,
					params, loaderCallbacks));
		} else {
			reference.set(loaderManager.initLoader(loaderId, params, loaderCallbacks));
		}

		return new Cancelable() {

			@Override
			public void cancel() {
				// The flag is set before abandon so no result that arrives meanwhile reaches the
				// callback.
				canceled.set(true);
				reference.get().abandon();
			}
		};
	}

	/**
	 * Unlike the Cursor variant, the caller chooses the id, Bundle and callbacks and gets the
	 * loader back directly, with no cancel wrapper.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Loader<T> initLoader(int loaderId, Bundle params,
			android.support.v4.app.LoaderManager.LoaderCallbacks<T> callbacks,
			LoaderManager loaderManager) {
		Loader<T> loader = loaderManager.getLoader(loaderId);
		// The same restart-if-reset rule as the Cursor variant. The loader under this id is taken
		// to have type T.
		if (loader != null && loader.isReset()) {
			loader = loaderManager.restartLoader(loaderId, params,
					callbacks);
		} else {
			loader = loaderManager.initLoader(loaderId, params,
					callbacks);
		}
		return loader;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean onCreate() {
		// Only creates the helper; the database itself is opened on the first getReadableDatabase
		// or getWritableDatabase call.
		mOpenHelper = new TimelineDBHelper(getContext());
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("resource")
	public Cursor query(Uri url, String[] projectionIn, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		Cursor ret = null;
		// Every URI starts from this filter, and the cases below AND their own condition onto it;
		// SQLiteQueryBuilder then ANDs the caller's selection onto the whole fragment.
		qb.appendWhere(TimelineConstants.DELETED + "=0");
		switch (URI_MATCHER.match(url)) {
		case TIMELINE_MESSAGES: {
			qb.setTables(TABLE_NAME);
			break;
		}
		case SOCIAL_TIMELINE_MESSAGES: {
			qb.setTables(TABLE_NAME);
			qb.appendWhere(" AND ");
			qb.appendWhere(TimelineConstants.SOCIAL_ID + " = ");
			// The decoded segment is quoted as an SQL literal, so a social id o'k becomes 'o''k'.
			qb.appendWhereEscapeString(url.getLastPathSegment());
			break;
		}
		case TIMELINE_ID: {
			qb.setTables(TABLE_NAME);
			qb.appendWhere(" AND ");
			qb.appendWhere(TimelineConstants.ITEM_ID + " = ");
			qb.appendWhereEscapeString(url.getLastPathSegment());
			break;
		}
		default: {
			throw new IllegalArgumentException("Unknown URL " + url);
		}
		}

		String orderBy;
		// Null or empty falls back to "date ASC", oldest first.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = TimelineConstants.DEFAULT_SORT_ORDER;
		} else {
			orderBy = sortOrder;
		}
		
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		ret = qb.query(db, projectionIn, selection, selectionArgs, null, null,
				orderBy);

		if (ret == null) {
			infoLog("ChatProvider.query: failed");
		} else {
			// Tell the cursor what uri to watch, so it knows when its source
			// data changes
			ret.setNotificationUri(getContext().getContentResolver(), url);
		}
		return ret;
	}

	private static void infoLog(String log) {
		Logger.i(log);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getType(Uri url) {
		String type = null;
		// Both list URIs share the directory type; only the item URI gets the single-item type.
		switch (URI_MATCHER.match(url)) {
		case TIMELINE_MESSAGES:
		case SOCIAL_TIMELINE_MESSAGES: {
			type = TimelineConstants.CONTENT_TYPE;
			break;
		}
		case TIMELINE_ID: {
			type = TimelineConstants.CONTENT_ITEM_TYPE;
			break;
		}
		default: {
			throw new IllegalArgumentException("Unknown URL");
		}
		}
		return type;
	}

	/**
	 * {@inheritDoc}
	 */
	public Uri insert(Uri url, ContentValues initialValues) {
		int match = URI_MATCHER.match(url);
		switch (match) {
		// Falls through into the next case's break: the social id from the URI is written into the
		// passed values, replacing any given one, and the rest of the insert runs as for the
		// all-rows URI. Item URIs are rejected.
		case SOCIAL_TIMELINE_MESSAGES: {
			initialValues.put(TimelineConstants.SOCIAL_ID, url.getLastPathSegment());
		}
		case TIMELINE_MESSAGES: {
			break;
		}
		default: {
			throw new IllegalArgumentException("Cannot insert into URL: " + url);
		}
		}

		// date, item_id and type must be present; the first missing one throws before the database
		// is opened.
		for (String entry : TimelineConstants.getRequiredColumns()) {
			if (initialValues.containsKey(entry)) {
				continue;
			}

			throw new IllegalArgumentException("Missing column: " + entry);
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		// The required columns make the values non-empty, so the DATE null-column hack is never
		// needed by SQLite.
		final long rowId = db.insert(TABLE_NAME, TimelineConstants.DATE,
				initialValues);

		// SQLiteDatabase.insert returns -1 on failure, which is turned into an exception so no
		// notification goes out.
		if (rowId < 0) {
			throw new SQLException("Failed to insert row into " + url);
		}

		Uri resolverUrl;
		// Social inserts notify the same encoded per-social URI the loaders watch; other inserts
		// notify GLOBAL_CONTENT_URI plus the item id, and that URI is also the return value
		// instead of one holding the row id.
		if (match == SOCIAL_TIMELINE_MESSAGES) {
			String socialId = url.getLastPathSegment();
			resolverUrl = getTimelineContentUri(socialId);
		} else {
			String itemId = initialValues.getAsString(TimelineConstants.ITEM_ID);
			resolverUrl = Uri.withAppendedPath(TimelineProvider.GLOBAL_CONTENT_URI, itemId);
		}
		
		getContext().getContentResolver().notifyChange(resolverUrl, null);

		return resolverUrl;
	}

	/**
	 * {@inheritDoc}
	 */
	public int delete(Uri url, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		long rowId = 0;
		int match = URI_MATCHER.match(url);
		String selection = null;
		Uri resolverUrl = null;
		switch (match) {
		case SOCIAL_TIMELINE_MESSAGES: {
			// Example: where "type=?" with args ["URL"] gives "social_id LIKE ? AND (type=?)" with
			// args [socialId, "URL"]; LIKE treats % and _ in the id as wildcards and ignores ASCII
			// case.
			selection = String.format("%s LIKE ?",
					TimelineConstants.SOCIAL_ID);

			if (!TextUtils.isEmpty(where)) {
				selection = selection + " AND (" + where + ")";
			}

			whereArgs = prependValue(url.getLastPathSegment(), whereArgs);

			count = db.delete(TABLE_NAME, selection, whereArgs);
			break;
		}
		case TIMELINE_MESSAGES: {
			// The caller's where is used unchanged; a null where makes SQLiteDatabase.delete
			// remove every row.
			selection = where;
			count = db.delete(TABLE_NAME, selection, whereArgs);
			break;
		}
		case TIMELINE_ID: {

			String segment = url.getLastPathSegment();

			// "id:<rowid>" addresses a row by its primary key, anything else is an item id
			if (segment.startsWith("id:")) {
				// "id:17" gives "_id = 17"; a non-numeric suffix such as "id:abc" throws
				// NumberFormatException before anything is deleted.
				rowId = Long.parseLong(segment.substring(3));
				selection = TimelineConstants._ID + " = " + rowId;
			} else {
				selection = TimelineConstants.ITEM_ID + " = "
						+ DatabaseUtils.sqlEscapeString(segment);
			}
			// The key condition has no "?", so the caller's whereArgs bind only to placeholders in
			// its own where.
			if (!TextUtils.isEmpty(where)) {
				selection = selection + " AND (" + where + ")";
			}

			count = db.delete(TABLE_NAME, selection, whereArgs);
			break;
		}
		default: {
			throw new IllegalArgumentException("Cannot delete from URL: " + url);
		}
		}

		// For social URIs the social id is in the URI; otherwise the active user's id from
		// ISocialManager decides which list URI is notified.
		if (match == SOCIAL_TIMELINE_MESSAGES) {
			String socialId = url.getLastPathSegment();
			resolverUrl = getTimelineContentUri(socialId);
		} else {
			String socialId = ServiceLocator
					.getService(ISocialManager.class)
					.getActiveUser().getId();
			if (socialId != null) {
				resolverUrl = getTimelineContentUri(socialId);
			}
		}

		if (count > 0) {
			if (resolverUrl != null) {
				getContext().getContentResolver().notifyChange(resolverUrl,
						null);
			} else {
				// Used only when no social id is known: the social id of a row matching the same
				// URL is looked up through the resolver.
				Cursor c = getContext().getContentResolver().query(url,
						new String[] { TimelineConstants.SOCIAL_ID }, null,
						null, null);
				if (c.moveToNext()) {
					final String socialId = c.getString(c
							.getColumnIndex(TimelineConstants.SOCIAL_ID));
					if (socialId != null) {
						resolverUrl = getTimelineContentUri(socialId);
						getContext().getContentResolver().notifyChange(
								resolverUrl, null);
					}
				}
				c.close();
			}
			// The URL itself is notified too, unless it is the list URI just notified.
			if (!url.equals(resolverUrl)) {
				getContext().getContentResolver().notifyChange(url, null);
			}
		}

		return count;
	}

	/**
	 * {@inheritDoc}
	 */
	public int update(Uri url, ContentValues values, String where,
			String[] whereArgs) {
		int count = 0;
		int match = URI_MATCHER.match(url);

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		String selectionArgs[] = null;
		String whereClause = null;
		switch (match) {
		case TIMELINE_MESSAGES: {
			whereClause = where;
			selectionArgs = whereArgs;
			count = db.update(TABLE_NAME, values, whereClause, selectionArgs);
			break;
		}
		case SOCIAL_TIMELINE_MESSAGES: {

			// Equality here, where delete on the same URI uses LIKE; the social id binds first
			// through prependValue.
			whereClause = String.format("%s=?",
					TimelineConstants.SOCIAL_ID);
			if (!TextUtils.isEmpty(where)) {
				whereClause = whereClause + " AND (" + where + ")";
			}

			selectionArgs = prependValue(url.getLastPathSegment(), whereArgs);

			count = db.update(TABLE_NAME, values, whereClause, selectionArgs);
			break;
		}
		case TIMELINE_ID: {
			// The segment is compared with item_id only, so an "id:" prefix has no special meaning
			// here, and the caller's where and whereArgs are ignored for this URI.
			whereClause = String.format("%s=?",
					TimelineConstants.ITEM_ID);
			selectionArgs = new String[] { url.getLastPathSegment() };
			count = db.update(TABLE_NAME, values, whereClause, selectionArgs);
			break;
		}
		default: {
			throw new UnsupportedOperationException("Cannot update URL: " + url);
		}
		}

		infoLog("*** notifyChange() rowId: 0 url " + url);

		Uri resolverUrl = null;
		// Only social URIs carry the social id; item and all-rows URIs look it up below.
		if (match == SOCIAL_TIMELINE_MESSAGES) {
			String socialId = url.getLastPathSegment();
			resolverUrl = getTimelineContentUri(socialId);
		}

		if (count > 0) {
			if (resolverUrl != null) {
				getContext().getContentResolver().notifyChange(resolverUrl,
						null);
			} else {
				// Reads the row's social id straight from the database by item_id, so the _deleted
				// filter that query adds does not apply.
				Cursor c = db.query(TABLE_NAME, new String[] { TimelineConstants.SOCIAL_ID },
						String.format("%s=?", TimelineConstants.ITEM_ID), new String[]{url.getLastPathSegment()}, null, null, null);
				if (c.moveToNext()) {
					final String socialId = c.getString(c
							.getColumnIndex(TimelineConstants.SOCIAL_ID));
					if (socialId != null) {
						resolverUrl = getTimelineContentUri(socialId);
						getContext().getContentResolver().notifyChange(
								resolverUrl, null);
					}
				}
				c.close();
			}
			// As in delete, the changed URL gets its own notification when it differs from the
			// list URI.
			if (!url.equals(resolverUrl)) {
				getContext().getContentResolver().notifyChange(url, null);
			}
		}

		return count;
	}

	/**
	 * Columns of the {@code timeline} table.
	 */
	public static final class TimelineConstants implements BaseColumns {
		// This class cannot be instantiated
		private TimelineConstants() {
		}

		/**
		 * The default sort order for this table.
		 */
		public static final String DEFAULT_SORT_ORDER = "date ASC";
		/**
		 * Used by the loaders from initLoader to show the newest items first.
		 */
		public static final String NEWEST_SORT_ORDER = "date DESC";

		/**
		 * @return the columns every inserted row must provide
		 */
		public static ArrayList<String> getRequiredColumns() {
			// A new list on each call, so a caller changing it does not affect later insert
			// checks.
			ArrayList<String> columns = new ArrayList<String>();
			columns.add(DATE);
			columns.add(ITEM_ID);
			columns.add(TYPE);
			return columns;
		}

		/**
		 * The MIME type of a directory of timeline items.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ubrowser.timeline";

		/**
		 * The MIME type of a single timeline item.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ubrowser.timeline";

		/**
		 * Set from the URI on social inserts and used to build the per-social notification URI.
		 */
		public static final String SOCIAL_ID = "social_id";

		/**
		 * The id of the item.
		 */
		public static final String ITEM_ID = "item_id";

		/**
		 * The timestamp of the item/event.
		 */
		public static final String TIMESTAMP = "timestamp";

		/**
		 * The date of the item/event, used for sorting.
		 */
		public static final String DATE = "date";

		/**
		 * The type of the item/event.
		 */
		public static final String TYPE = "type";

		/**
		 * The source of the item.
		 */
		public static final String SOURCE = "source";
		
		/**
		 * The origin of the item.
		 */
		public static final String ORIGIN = "origin";

		/**
		 * The title of a link.
		 */
		public static final String URL_TITLE = "url_title";

		public static final String URL_IMAGE = "url_image";

		public static final String URL_URL = "url_url";

		public static final String MEDIA = "media";
		
		public static final String COORDS = "coords";

		public static final String MIME = "mime";

		public static final String CONTENT = "content";

		public static final String CONTACT_NAME = "contact_name";

		public static final String CONTACT_EMAIL = "contact_email";

		public static final String CONTACT_PHONE = "contact_phone";
		
		public static final String PARTNER_URL = "partner_url";
		
		public static final String PARTNER_PACKAGE = "partner_package";
		
		public static final String PARTNER_NAME = "partner_name";
		
		public static final String PARTNER_ICON = "partner_icon";
		
		/**
		 * initLoader's favorites filter compares this column with 1.
		 */
		public static final String FAVORITED = "_favorited";
		
		/* deleted items stay in the database with this column set; queries only return rows where it is 0 */
		public static final String DELETED = "_deleted";
	}

	/**
	 * Values stored in the type column and passed to initLoader's type filter.
	 */
	public static class Types {
		public static final String Contact = "Contact";
		public static final String Url = "URL";	
		/**
		 * Shared zero-length result for unknown levels; having no elements, it has nothing a
		 * caller could change.
		 */
		private static final String[] empty = new String[0];
		public static final String Text = "TEXT";			
		public static final String Image = "IMAGEURL";
		public static final String Video = "VIDEOURL";
		public static final String Location = "LOCATIONURL";
		public static final String File = "FILE";
		public static final String FIVEBY = "5BY";	

		/**
		 * FILE and TEXT both show as "Text"; FIVEBY, unknown ids and null are returned unchanged.
		 */
		public static String getTypeName(String id) {
			if (Contact.equals(id)) {
				return "Contact";
			} else if (Types.Url.equals(id)) {
				return "Link";
			} else if (Types.File.equals(id) || Types.Text.equals(id)) {
				return "Text";
			} else if (Types.Image.equals(id)) {
				return "Image";
			} else if (Types.Video.equals(id)) {
				return "Video";
			} else if (Types.Location.equals(id)) {
				return "Location";
			}
			return id;		
		}
		
		/**
		 * The inverse of getTypeLevel for levels 1 to 6. Example: 3 gives [FILE, TEXT], which
		 * initLoader turns into "type IN ('CHUNK', 'FILE', 'TEXT')"; 7 and any other level give
		 * the empty array.
		 */
		public static String[] getLevelType(int level) {
			switch (level) {
			case 1:
				return new String[] { Contact };
			case 2:
				return new String[] { Url };
			case 3:
				return new String[] { File, Text };
			case 4:
				return new String[] { Image };
			case 5:
				return new String[] { Video };
			case 6:
				return new String[] { Location };
			default:
				return empty;
			}
		}

		/**
		 * Unknown types and null give 0; FIVEBY gets 7, a level that getLevelType does not map
		 * back to any types.
		 */
		public static int getTypeLevel (String type) {
			if (Types.Contact.equals(type)) {
				return 1;
			} else if (Types.Url.equals(type)) {
				return 2;
			} else if (Types.File.equals(type) || Types.Text.equals(type)) {
				return 3;
			} else if (Types.Image.equals(type)) {
				return 4;
			} else if (Types.Video.equals(type)) {
				return 5;
			} else if (Types.Location.equals(type)) {
				return 6;
			} else if (Types.FIVEBY.equals(type)) {
				return 7;
			} 
			return 0;
		}
	}
}
