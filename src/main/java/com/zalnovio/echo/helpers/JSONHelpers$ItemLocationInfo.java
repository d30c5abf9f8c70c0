package com.zalnovio.echo.helpers;

import org.json.JSONObject;

/**
 * Filled by findItem with the object and key holding the final path segment.
 */
public class JSONHelpers$ItemLocationInfo
{
	public JSONObject host;
	public String key;
}
