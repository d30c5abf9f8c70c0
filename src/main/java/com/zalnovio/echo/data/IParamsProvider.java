/*
 * Expands brace parameters in text against registered finder selectors, returning either a String
 * or the raw resolved object.
 */
package com.zalnovio.echo.data;

import com.zalnovio.echo.IFinder;

public interface IParamsProvider
{
	String formatParams(String text, boolean atSignOptional, final IFinder extraArguments);

	Object formatParamsObject(String text, boolean atSignOptional, final IFinder extraArguments);

	void  registerSelector(ISelector<IFinder> selector);

	void unregisterSelector(ISelector<IFinder> selector);

}
