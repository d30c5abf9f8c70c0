/*
 * A named table with its create SQL and owning manager.
 */
package com.zalnovio.echo.data;

public interface IDBTable
{
	public void setDBManager(IDBManager dbManager);
	public String getName();
	public String getCreateSql();
}
