/*
 * Contract for the table registry and SQL operations of a database manager. DBManager implements
 * it, running writes in transactions and returning null instead of empty query cursors.
 */
package com.zalnovio.echo.data;

import android.content.ContentValues;
import android.database.Cursor;

public interface IDBManager
{
    public void addTable(IDBTable table);

    public IDBTable getTable(String tableName);

    public boolean insert(IDBTable itable, ContentValues cv);

    public boolean write(IDBTable table, ContentValues cv, String where, String[] whereVal);

    public int delete(IDBTable table, String whereClause, String[] whereArgs);

    public Cursor query(IDBTable table, String[] cols, String where, String[] whereVal, String orderby,
            Integer limit);

    /**
     * Overload with no row limit.
     */
    public Cursor query(IDBTable table, String[] cols, String where, String[] whereVal, String orderby);

    public Cursor rawQuery(String sql, String[] args);

    public void execSQL(String sql);
}
