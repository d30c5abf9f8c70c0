/*
 * Creates and versions the "timeline" SQLite table in ubrowser.db through SQLiteOpenHelper, which
 * calls onCreate for a new database and onUpgrade when the stored version is older. onCreate makes
 * the table and its indexes. onUpgrade resets the active user's timeline sync timestamp and
 * rebuilds the table, so every stored row is discarded.
 */
package com.zalnovio.ubrowser.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalnovio.echo.Logger;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.data.IPreferencesManager;
import com.zalnovio.ubrowser.social.ISocialManager;

public class TimelineDBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "ubrowser.db";
	// Increment the version when making any changes to the database
	private static final int DATABASE_VERSION = 3;

	public TimelineDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger.d("creating new timeline table");

		createTimelineTable(db);
	}

	private void createTimelineTable(SQLiteDatabase db) {
		// Inserting an existing item_id deletes the old row and inserts the new one, so the row
		// gets a new _id, and _favorited and _deleted fall back to 0 unless they are given.
		db.execSQL("CREATE TABLE timeline"
				+ " (_id"
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "item_id"
				+ " TEXT UNIQUE ON CONFLICT REPLACE,"
				+ "social_id TEXT,"
				+ "date INTEGER,"
				+ "type TEXT,"
				+ "source TEXT,"
				+ "origin TEXT,"
				+ "url_title TEXT,"
				+ "url_image TEXT,"
				+ "url_url TEXT,"
				+ "media TEXT,"
				+ "coords TEXT,"
				+ "[mime] TEXT,"
				+ "content TEXT,"
				+ "contact_name TEXT,"
				+ "contact_phone TEXT,"
				+ "contact_email TEXT,"
				+ "partner_icon TEXT,"
				+ "partner_name TEXT,"
				+ "partner_package TEXT,"
				+ "partner_url TEXT,"
				+ "_favorited"
				+ " INTEGER NOT NULL DEFAULT(0),"
				+ "_deleted"
				+ " INTEGER NOT NULL DEFAULT(0)," + "timestamp INTEGER" + ");");

		db.execSQL(String.format("CREATE INDEX idx_social ON %s (%s)",
				"timeline",
				"social_id"));
		db.execSQL(String.format("CREATE INDEX idx_source ON %s (%s)",
				"timeline",
				"source"));
		db.execSQL(String.format("CREATE INDEX idx_type ON %s (%s)",
				"timeline",
				"type"));
		db.execSQL(String.format("CREATE INDEX idx_date ON %s (%s DESC)",
				"timeline",
				"date"));
		db.execSQL(String.format("CREATE INDEX idx_timestamp ON %s (%s)",
				"timeline", "timestamp"));
		db.execSQL(String.format("CREATE INDEX idx_favorite ON %s (%s)",
				"timeline",
				"_favorited"));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every older version takes the same path: the sync key of the current active user is set
		// to 0 and the table is dropped, so ISocialManager must return an active user at this
		// point.
		Logger.d("onUpgrade: from " + oldVersion
				+ " to " + newVersion);
		
		// reset the sync timestamp of the active user
		ServiceLocator
				.getService(IPreferencesManager.class)
				.saveLong(
						IPreferencesManager.Level.SHARED,
						"timeline_sync_"
								+ ServiceLocator.getService(
										ISocialManager.class).getActiveUser()
										.getId(), 0L);

		// drop the timeline table and create it again
		db.execSQL("DROP TABLE IF EXISTS timeline");
		// Rebuilding through onCreate keeps the schema and indexes defined in one place.
		onCreate(db);
	}
}
