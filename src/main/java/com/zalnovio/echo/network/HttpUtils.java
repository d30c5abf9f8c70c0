package com.zalnovio.echo.network;

import android.os.Bundle;

import com.zalnovio.echo.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes a Bundle as a request body. Null values are skipped; other values go in as their text.
 */
public class HttpUtils {

	/**
	 * The form-data parts of a multipart body. The caller writes the opening "--boundary" line
	 * before and the last boundary after, so each part ends with "\r\n--" and the parts are
	 * joined by the boundary line.
	 */
	public static String encodePostBody(Bundle parameters, String boundary) {
		StringBuilder sb = new StringBuilder();
		if (parameters == null) {
			return "";
		}
		for (String key : parameters.keySet()) {
			Object value = parameters.get(key);
			if (value == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(boundary).append("\r\n");
			}
			sb.append("Content-Disposition: form-data; name=\"").append(key).append("\"\r\n\r\n")
				.append(String.valueOf(value)).append("\r\n--");
		}
		return sb.toString();
	}

	/**
	 * application/x-www-form-urlencoded text: "a=1&b=x+y".
	 */
	public static String encodeUrl(Bundle parameters) {
		StringBuilder sb = new StringBuilder();
		if (parameters == null) {
			return "";
		}
		try {
			for (String key : parameters.keySet()) {
				Object value = parameters.get(key);
				if (value == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			Logger.e(e);
		}
		return sb.toString();
	}
}
