/*
 * Owns one SQLite file shared by the IDBTable objects registered through addTable, and runs
 * inserts, upserts, deletes and queries against it by table name. The SQLiteOpenHelper is created
 * lazily and dropped whenever a table is added, so the next access reopens the file with a version
 * that counts the tables. A higher count makes SQLite call onUpgrade, which replays each table's
 * create statement, so a newly added table is created in an existing file. Write methods run
 * inside a transaction, and query returns null instead of an empty cursor.
 */
package com.zalnovio.echo.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalnovio.echo.IContextProvider;
import com.zalnovio.echo.Logger;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.reporting.ReportDB;

import java.util.ArrayList;

public class DBManager implements IDBManager
{
	private static final String DATABASE_NAME = "echo.db.util";
	private static final int DATABASE_VERSION = 2;

	/**
	 * Null until the first database access, and again after each addTable call.
	 */
	private DatabaseHelper mDBHelper;

	DatabaseHelper getDBHelper()
	{
		if(mDBHelper == null)
			mDBHelper = new DatabaseHelper(
					ServiceLocator.getService(IContextProvider.class)
							.getContext());
		return mDBHelper;
	}

	/**
	 * The order of this list is the order in which onCreate runs the create statements.
	 */
	ArrayList<IDBTable> mDBTables;

	public DBManager()
	{
		Context context = ServiceLocator.getService(IContextProvider.class)
				.getContext();
		try
		{
			context.getApplicationContext();
		}
		catch (Exception e)
		{
			Logger.e(e);
		}
		mDBTables = new ArrayList<IDBTable>();

		// add native tables
		addTable(new ReportDB());
	}

	/**
	 * Dropping the helper makes the next access compute a new version. With ReportDB alone it is 1
	 * + 2 * 1000 = 2001, and one more table gives 2002, which triggers onUpgrade. The same table
	 * added twice is listed twice.
	 */
	@Override
	public void addTable(IDBTable table)
	{
		table.setDBManager(this);
		mDBTables.add(table);
		if (mDBHelper != null)
			mDBHelper.close();
		mDBHelper = null;
	}
	@Override
	public IDBTable getTable(String tableName)
	{
		for (IDBTable table : mDBTables)
		{
			if (table.getName().equals(tableName))
				return table;
		}
		return null;
	}

	@Override
	public boolean insert(IDBTable table, ContentValues cv)
	{
		SQLiteDatabase db = getDBHelper().getWritableDatabase();

		boolean ret;
		db.beginTransaction();
		try
		{
			// insert gives -1, without throwing, when the row is rejected
			ret = db.insert(table.getName(), null, cv) != -1;
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}

		return ret;
	}

	/**
	 * Update-or-insert. Returns true only when no row matched and an insert stored the row; false
	 * after an update.
	 */
	@Override
	public boolean write(IDBTable table, ContentValues cv, String where,
			String[] whereVal)
	{
		// When where matches no row, cv is inserted as a new row, so that row holds only the
		// columns in cv and the others take their defaults.
		SQLiteDatabase db = getDBHelper().getWritableDatabase();

		boolean ret = false;
		db.beginTransaction();
		try
		{
			Logger.d("attempting update of db table %s", table);
			int affectedRows = db.update(table.getName(), cv, where, whereVal);
			if (affectedRows == 0)
			{
				Logger.d("running insert into table %s", table);
				ret = db.insert(table.getName(), null, cv) != -1;
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}

		return ret;
	}

	@Override
	public int delete(IDBTable table, String whereClause, String[] whereArgs)
	{
		SQLiteDatabase db = getDBHelper().getWritableDatabase();
		int count = 0;
		db.beginTransaction();
		try
		{
			count = db.delete(table.getName(), whereClause, whereArgs);
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
		return count;
	}

	/**
	 * A non-null result is already on its first row and still open, so the caller must close it. A
	 * null limit means no LIMIT clause, and a limit of 5 becomes "5".
	 */
	@Override
	public Cursor query(IDBTable table, String[] cols, String where,
			String[] whereVal, String orderby, Integer limit)
	{
		Cursor ret = null;
		SQLiteDatabase db = getDBHelper().getReadableDatabase();
		String limitStr = (limit == null) ? null : String.valueOf(limit);
		Cursor cursor = db.query(table.getName(), cols, where, whereVal, null,
				null, orderby, limitStr);

		if (cursor != null)
		{
			// an empty cursor is closed and null is returned
			if (cursor.getCount() <= 0 || !cursor.moveToFirst())
			{
				cursor.close();
			}
			else
			{
				ret = cursor;
			}
		}
		return ret;
	}
	@Override
	public Cursor query(IDBTable table, String[] cols, String where,
			String[] whereVal, String orderby)
	{
		return query(table, cols, where, whereVal, orderby, null);
	}
	@Override
	public Cursor rawQuery(String sql, String[] args)
	{
		// Unlike query, the cursor is returned as SQLite gives it: not moved, and possibly empty.
		SQLiteDatabase db = getDBHelper().getReadableDatabase();
		return db.rawQuery(sql, args);
	}
	@Override
	public void execSQL(String sql)
	{
		SQLiteDatabase db = getDBHelper().getReadableDatabase();
		db.execSQL(sql);
	}

	class DatabaseHelper extends SQLiteOpenHelper
	{

		DatabaseHelper(Context context)
		{
			// the real version is kept in the thousands, the table count below
			super(context, DATABASE_NAME, null,
					mDBTables.size() + DATABASE_VERSION * 1000);

		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			for (IDBTable table : mDBTables)
			{
				try
				{
					db.execSQL(table.getCreateSql());
				}
				catch (Exception e)
				{
					Logger.e(e);
				}
			}
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Versions 2003 and 2002 both divide to 2, so a drop in table count does nothing here
			// and never reaches the base onDowngrade, which throws.
			int realOldVersion = oldVersion / 1000;
			int realNewVersion = newVersion / 1000;

			if (realOldVersion < realNewVersion)
			{
				super.onDowngrade(db, realOldVersion, realNewVersion);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Going from 2001 to 2002, both real versions are 2 and are used only in the log.
			// onCreate then reruns every create statement, logging and skipping any that fail.
			int realOldVersion = oldVersion / 1000;
			int realNewVersion = newVersion / 1000;

			Logger.d("Database: onUpgrade oldVersion %s -> newVersion %s",
					realOldVersion, realNewVersion);
			// create any missing tables
			onCreate(db);
		}
	}
}
