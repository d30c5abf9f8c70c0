/*
 * Keeps a local table of downloaded files keyed by URL and hands out FileInfo records that join
 * each stored file with its row. registerFile writes the URL, local path, version, ETag, max-age
 * and cache level. getFileInfo reads that row back into a FileInfo. FileInfo then calls back into
 * its owning table, through the shared DownloadsTable expiry lookup, to work out expiry and
 * validity, and to remove both the file and its row.
 */
package com.zalnovio.echo.network.downloader;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalnovio.echo.Logger;

import java.io.File;

public class DownloadedFilesTable extends DownloadsTable {

    public static final String TABLE_NAME = "downloaded_files";

    private static final String KEY_LOCAL_FILE = "local_file";
    private static final String KEY_VERSION = "version";

    /**
     * The schema gives the update column a SQL timestamp default, but registerFile always writes
     * it explicitly as epoch milliseconds, which is the unit getExpireTime adds max_age seconds
     * to.
     */
    private static final String CREATE_SQL = "create table IF NOT EXISTS " + TABLE_NAME + "  ("
            + KEY_ROWID + " integer primary key autoincrement, "
            + KEY_URL + " text not null,"
            + KEY_LOCAL_FILE + " text not null, "
            + KEY_VERSION + " integer not null, "
            + KEY_ETAG + " text null,"
            + KEY_MAX_AGE + " integer null,"
            + KEY_LEVEL + " integer not null DEFAULT 2,"
            + KEY_CREATE_DATE + " TIMESTAMP not NULL DEFAULT CURRENT_TIMESTAMP,"
            + KEY_UPDATE_DATE + " TIMESTAMP not NULL DEFAULT CURRENT_TIMESTAMP"
            + ");";

    @Override
    public String getName() {
        return TABLE_NAME;
    }

    @Override
    public String getCreateSql() {
        return CREATE_SQL;
    }

    /**
     * Returns false without touching the database when the cache level is 0; otherwise it returns
     * whatever the manager's write reports for a row matched on the URL.
     */
    public boolean registerFile(FileInfo info) {
        boolean addSuccess = false;

        // Cache level 0 means the file is not cached
        if (info.cacheLevel != 0) {
            ContentValues values = new ContentValues();

            values.put(KEY_URL, info.url.toString());
            values.put(KEY_LOCAL_FILE, info.result.getAbsolutePath());
            values.put(KEY_VERSION, info.version);
            values.put(KEY_ETAG, info.etag);
            values.put(KEY_MAX_AGE, info.max_age);
            values.put(KEY_LEVEL, info.cacheLevel);
            // Stored in milliseconds so that getExpireTime can add max_age × 1000 directly.
            values.put(KEY_UPDATE_DATE, System.currentTimeMillis());

            addSuccess = mDBManager.write(this, values, KEY_URL + "=?", new String[]{info.url.toString()});
        }

        return addSuccess;
    }

    /**
     * Always returns a FileInfo: if the query yields no cursor, only url is filled and result
     * stays null, so exists() and isValid() report false.
     */
    public FileInfo getFileInfo(final String url) {
        FileInfo result = new FileInfo(this);

        result.url = url;
        Cursor resultCursor = null;
        try {
            resultCursor = mDBManager.query(this,
                    new String[]{
                            KEY_ROWID,
                            KEY_URL,
                            KEY_ETAG,
                            KEY_LOCAL_FILE,
                            KEY_VERSION,
                            KEY_MAX_AGE
                    },
                    KEY_URL + " = ?", new String[]{url.toString()}, null);
            if (resultCursor == null)
                return result;

            result._id = resultCursor.getInt(resultCursor.getColumnIndex(KEY_ROWID));
            result.etag = resultCursor.getString(resultCursor.getColumnIndex(KEY_ETAG));
            result.url = resultCursor.getString(resultCursor.getColumnIndex(KEY_URL));
            result.result = new File(resultCursor.getString(resultCursor.getColumnIndex(KEY_LOCAL_FILE)));
            result.version = resultCursor.getInt(resultCursor.getColumnIndex(KEY_VERSION));
            int idxMaxAge = resultCursor.getColumnIndex(KEY_MAX_AGE);
            // A NULL max_age column leaves the field as it was in the new FileInfo rather than
            // reading it as 0.
            if (!resultCursor.isNull(idxMaxAge))
                result.max_age = resultCursor.getInt(idxMaxAge);
        } finally {
            // Closing in finally releases the cursor even when a column read throws.
            if(resultCursor != null)
                resultCursor.close();
        }

        return result;
    }

    public static class FileInfo extends DownloadInfo {
        /**
         * Back-reference used by expiresIn, isValid and delete to reach the table's queries and
         * database manager.
         */
        final DownloadedFilesTable table;

        public FileInfo(DownloadedFilesTable table) {
            super();
            this.table = table;
        }

        public File result;
        public int version;
        int _id;

        @Override
        public boolean exists() {
            return this.result != null && this.result.exists();
        }

        /**
         * Example: updated at 1,000,000 ms with max_age 60 gives expiry 1,060,000; at 1,030,000
         * this returns 30. With no row, getExpireTime gives -1, so the result is a large negative
         * number.
         */
        @Override
        public Integer expiresIn() {
            // In seconds, as for content: straight after a network fetch max_age is used as given,
            // otherwise the time left comes from the table's expiry time.
            return networkFetch && max_age != null ? max_age : (int)((table.getExpireTime(this) - System.currentTimeMillis())/1000);
        }

        @Override
        public boolean isValid() {
            return exists() ? table.isValidTime(this) : false;
        }


        /**
         * Removes the file first and ignores whether that succeeded. The return value only says
         * whether a row with this _id was deleted, which needs _id to have come from getFileInfo.
         */
        public boolean delete() {
            Logger.d("Deleting content %s", this._id);

            this.result.delete();
            int rowsDeleted = table.mDBManager.delete(table, DownloadsTable.KEY_ROWID + "=?", new String[]{Integer.toString(this._id)});
            return rowsDeleted > 0;
        }
    }
}
