/*
 * Caches downloaded JSON content in an SQLite table keyed by URL, together with its ETag, lifetime
 * in seconds and a cache level. registerContent writes a ContentInfo's result as text, while
 * getCache and getContentInfo read rows back and re-parse that text with JSONTokener. ContentInfo
 * keeps a reference to its table so it can check validity, compute the remaining lifetime and
 * delete its own row.
 */
package com.zalnovio.echo.network.downloader;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalnovio.echo.Logger;
import com.zalnovio.echo.logging.LogHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONTokener;

public class DataTable extends DownloadsTable {
	private static final String KEY_RESULT = "result";
	public static final String TABLE_NAME = "downloaded_content";
	private static final String CREATE_SQL = "create table IF NOT EXISTS downloaded_content (_id integer primary key autoincrement, url text not null,result text not null, etag text null,max_age integer null,level integer not null DEFAULT 2,created_date TIMESTAMP not NULL DEFAULT CURRENT_TIMESTAMP,updated_date TIMESTAMP not NULL DEFAULT CURRENT_TIMESTAMP);";
	@Override
	public String getName() {
		return TABLE_NAME;
	}
	@Override
	public String getCreateSql() {
		return CREATE_SQL;
	}
	/**
	 * Content at cache level 0, or with a null or zero max_age, is not stored and false is
	 * returned. The result is written as its toString text.
	 */
	public boolean registerContent(ContentInfo info)
	{
		if(info.cacheLevel == 0)
		{
			return false;
		}
		if(info.max_age == null || info.max_age == 0)
		{
			return false;
		}
		ContentValues values = new ContentValues();
	
		values.put("url", info.url);
		values.put(KEY_RESULT, info.result.toString());
		values.put("etag", info.etag);
		values.put("max_age", info.max_age);
		values.put("level", info.cacheLevel);
		values.put("updated_date", System.currentTimeMillis());
		return mDBManager.write(this, values,"url=?",new String[]{info.url});
		
	}
	/**
	 * Returns rows at or below maxCacheLevel, ordered by level then update time. A null or empty
	 * cursor gives an empty list.
	 */
	public List<ContentInfo> getCache(int maxCacheLevel)
	{
		List<ContentInfo> cache = new ArrayList<ContentInfo>();
		Cursor query = mDBManager.query(this, new String[]{"_id","url","etag",
				KEY_RESULT,"max_age","level","updated_date"}, "level<=?", new String[]{Integer.toString(maxCacheLevel)},
				String.format("%s, %s", "level","updated_date" ));
		try
		{
			if(query == null)
			{
				return cache;
			}
			if(query.getCount() <= 0)
			{
				return cache;
			}
			do
			{
				ContentInfo info = new ContentInfo(this);
				info._id = query.getInt(query.getColumnIndex("_id"));
				info.etag = query.getString(query.getColumnIndex("etag"));
				info.cacheLevel = query.getInt(query.getColumnIndex("level"));
				info.downloadDate = query.getLong(query.getColumnIndex("updated_date"));
				info.url = query.getString(query.getColumnIndex("url"));
				try
				{
					// Text that fails to parse leaves result null, so the entry reports exists()
					// as false.
					info.result = new JSONTokener(query.getString(query.getColumnIndex(KEY_RESULT))).nextValue();
				} catch (JSONException e) {
					Logger.e(e);
				}
				int columnIndex = query.getColumnIndex("max_age");
				if(!query.isNull(columnIndex))
				{
					info.max_age = query.getInt(columnIndex);
				}
				cache.add(info);
			} while(query.moveToNext());
		}
		finally
		{
			if(query != null)
			{
				query.close();
			}
		}
		
		
		return cache;
	}
	/**
	 * The returned info always carries a url. With no cursor its result stays null, so exists() is
	 * false.
	 */
	public ContentInfo getContentInfo(String url)
	{
		ContentInfo info = new ContentInfo(this);
		info.url = url;
		Cursor query = mDBManager.query(this, new String[]{"_id","url","etag",
				KEY_RESULT,"max_age","level","updated_date"}, "url=?", new String[]{url}, null);
		if(query != null)
		{
			info._id = query.getInt(query.getColumnIndex("_id"));
			info.etag = query.getString(query.getColumnIndex("etag"));
			info.cacheLevel = query.getInt(query.getColumnIndex("level"));
			info.downloadDate = query.getLong(query.getColumnIndex("updated_date"));
			info.url = query.getString(query.getColumnIndex("url"));
			try
			{
				info.result = new JSONTokener(query.getString(query.getColumnIndex(KEY_RESULT))).nextValue();
			} catch (JSONException e) {
				Logger.e(e);
			}
			int columnIndex = query.getColumnIndex("max_age");
			if(!query.isNull(columnIndex))
			{
				info.max_age = query.getInt(columnIndex);
			}
			query.close();
		}
		return info;
	}

	public static class ContentInfo extends DownloadInfo{

		final DataTable table;
		public ContentInfo(DataTable table) {
			this.table = table;
		}

		int _id;
		public Object result;
		@Override
		public boolean exists() {
			return result != null;
		}
		@Override
		public boolean isValid() {
			if(!exists())
			{
				return false;
			}
			return table.isValidTime(this);
		}
		public boolean delete() {
			LogHelper.d(1,"Deleting content %s",_id);
			return table.mDBManager.delete(table, "_id=?", new String[]{Integer.toString(_id)}) > 0;
		}
		@Override
		public Integer expiresIn() {
			if(networkFetch && max_age != null)
			{
				LogHelper.d(1,"network fetch true, max age set to %d",max_age);
				return max_age;
			}
			long expirationDate = table.getExpireTime(this);
			long currentTime = System.currentTimeMillis();
			LogHelper.d(1,"Current time is %tc, the expiration date is %tc,remaining is %d",new Date(currentTime),new Date(expirationDate),(expirationDate - currentTime)/1000);
			
			return (int)((expirationDate - currentTime)/1000);
		}
	}
}
