/*
 * Supplies a value on request; ParamsProvider pulls one finder from each registered selector.
 */
package com.zalnovio.echo.data;

public interface ISelector<T>
{
	public T Select();
}
