/*
 * Shared base for download tables: holds the common column names and the database manager, and
 * derives a record's expiry time from its stored update time and max-age, looked up by URL.
 */
package com.zalnovio.echo.network.downloader;

import android.database.Cursor;

import com.zalnovio.echo.data.IDBManager;
import com.zalnovio.echo.data.IDBTable;

public abstract class DownloadsTable implements IDBTable {

    protected static final String KEY_ROWID = "_id";
    protected static final String KEY_URL = "url";
    protected static final String KEY_UPDATE_DATE = "updated_date";
    protected static final String KEY_CREATE_DATE = "created_date";
    protected static final String KEY_LEVEL = "level";
    protected static final String KEY_ETAG = "etag";
    protected static final String KEY_MAX_AGE = "max_age";


    /**
     * Set through setDBManager; every query here uses it, so it must be set before any lookup.
     */
    protected IDBManager mDBManager;

    @Override
    public void setDBManager(IDBManager dbManager) {
        this.mDBManager = dbManager;
    }

    protected boolean isValidTime(DownloadInfo info) {
        return getExpireTime(info) > System.currentTimeMillis();
    }

    /**
     * Returns update time (ms) + max_age × 1000, e.g. 5,000 + 10 × 1000 = 15,000, or -1 when there
     * is no cursor or the update column is NULL.
     */
    protected long getExpireTime(DownloadInfo info) {
        Cursor resultCursor = mDBManager.query(this,
            new String[] {
                KEY_MAX_AGE,
                KEY_UPDATE_DATE
            },
            KEY_URL + "=?",
            new String[]{info.url.toString()},
            null
        );
        long time = -1;
        if( resultCursor != null ) {
            int idx = resultCursor.getColumnIndex(KEY_UPDATE_DATE);
            // A NULL max_age is read as 0 here, so the expiry then equals the update time.
            time = resultCursor.isNull(idx) ? -1 : (resultCursor.getLong(idx) + resultCursor.getLong(resultCursor.getColumnIndex(KEY_MAX_AGE)) * 1000);
            resultCursor.close();
        }

        return time;
    }
}
