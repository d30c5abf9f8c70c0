/*
 * Downloads one content request over HTTP and fills its ContentInfo with the parsed JSON body,
 * ETag, location and a cache lifetime in seconds. Any failure is returned as an Exception instead
 * of being thrown. doTask reads max-age from the headers and the body through getBody. On failure
 * it first tries tryParseError's redirect handling, then wraps the error body from getErrorString
 * in a DownloadException. A static block installs a process-wide cookie store.
 */
package com.zalnovio.echo.network.downloader;

import android.accounts.NetworkErrorException;
import android.annotation.TargetApi;
import android.os.Build;

import com.zalnovio.echo.InvalidStateException;
import com.zalnovio.echo.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.json.JSONTokener;

 abstract class ContentDownloaderTask extends RunnableTask {
		static {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			{
				cookies.init();
			}
		}
	 public ContentDownloaderTask(CachableDownloader downloader,
				CachableDownloader.DownloadRequest<DataTable.ContentInfo> request) {
			super();
			cachableDownloader = downloader;
			this.request = request;
		}


		private CachableDownloader cachableDownloader;
		 CachableDownloader.DownloadRequest<DataTable.ContentInfo> request;
		
		 /**
		  * Treats a 301, 302 or 307 with a Location header as success: it stores the target in
		  * contentLocation, clears result and returns true. Any other status, a null connection or
		  * a failure while reading headers gives false.
		  */
		 static boolean tryParseError(DataTable.ContentInfo info,HttpURLConnection connection) {
			 
		    	boolean success = false;
				if(connection == null)
				{
					return success;
				}
	    		try
	    		{
	    		 // HttpURLConnection gives the status line for the null header key.
	    		 ResponseStatus status = ResponseStatus.parse(connection.getHeaderField(null));
	    		 if(status != null)
	    		 {
	    			 switch(status.code)
	    			 {
	    			 	case 302:
	    			 	case 301:
	    			 	case 307:
	    			 		String location = connection.getHeaderField("Location");
	    			 		if(location != null)
	    			 		{
	    			 			info.contentLocation = location;
	    			 			info.result = null;
	    			 			success = true;
	    			 		}
	    			 		break;
	    			 }
	    		 }
	    		}
	    		catch(Exception e)
	    		{
	    			Logger.w(e);
	    		}
	    		return success;
		 }
		@Override
		protected Exception doTask() {
		
			if(request == null)
			{
				return new InvalidStateException("ContentDownloaderTask request is null");
			}
			Exception ex = null;
			HttpURLConnection connection = null;
			try
			{
				DataTable.ContentInfo info = request.info;
				info.networkFetch = true;
				// Cached content still within its lifetime ends the task with no error and without
				// opening a connection.
				if(info.isValid()){
					return ex;
				}
				connection = cachableDownloader.createConnection(request);
				if(connection == null)
				{
					return new NetworkErrorException(String.format("No Connection created for '%s'",request.info.url));
				}
				connection.connect();
				int responseCode = connection.getResponseCode();
				info.contentLocation = connection.getURL().toString();
				try
				{
					String cacheControl = connection.getHeaderField("Cache-Control");
					if(cacheControl != null)
					{
						// For a header such as public, max-age=3600 the group captures 3600. An
						// empty digit run makes parseInt fail, which the inner catch logs, leaving
						// max_age as it was.
						Pattern maxAgePattern = Pattern.compile("max-age\\s*=\\s*(\\d*)", Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
						Matcher match = maxAgePattern.matcher(cacheControl);
						try
						{
							if(match.find())
							{
								String maxAgeString = match.group(1);
								info.max_age = Integer.parseInt(maxAgeString);
							}
						}
						catch(Exception e)
						{
							Logger.w(e);
						}
					}
					if(info.max_age == null)
					{
						// Without max-age, the Expires time is turned into seconds from now, so
						// 90,500 ms ahead gives 90. A result of 0 is cleared so it counts as no
						// lifetime.
						if(connection.getExpiration() > 0)
						{
								info.max_age = (int)((connection.getExpiration() - System.currentTimeMillis())/1000);
								if(info.max_age == 0)
								{
									info.max_age = null;
								}
						}
							
					
					}
				}
				catch(Exception e)
				{
					Logger.w(e);
				}
				// Both statuses return before any body is read, marking the content unchanged
				// rather than replacing result.
				if(responseCode == 304)
				{
					info.unchanged = true;
					return null;
				}
				if(responseCode == 204)
				{
					info.unchanged = true;
					return null;
				}
				StringBuilder result = getBody(connection,false);
				if(responseCode >= 400)
				{
					Logger.d("error downloading %s, server response: %s",info.url,responseCode);
					return new Exception("Http exception " + responseCode+"\r\n"+result.toString());
				}
				Object nextValue = new JSONTokener(result.toString()).nextValue();
				JSONObject obj = null;
				if(nextValue instanceof JSONObject)
				{
					obj = (JSONObject)nextValue;
					// A JSON object with a success member is an envelope. False becomes an
					// exception carrying its error text (or Unknown), handled by the catch below,
					// and true unwraps its result member. Any other JSON value is stored whole.
					if(obj.has("success"))
					{
						if(!obj.optBoolean("success"))
						{
							throw new Exception(obj.optString("error","Unknown"));
						}
						info.result = obj.opt("result");
					}
					else
					{
						info.result = nextValue;	
					}
				}
				else
				{
					info.result = nextValue;
				}
				
				info.etag = connection.getHeaderField("ETag");
				if(obj != null)
				{
					// A positive maxAge in the body overrides the header lifetime. When neither
					// gave one, the lifetime asked for in the request is used.
					int maxAge = obj.optInt("maxAge", -1);
					if(maxAge > 0)
					{
						info.max_age = maxAge;
					}
				}
				if(info.max_age == null)
				{
					info.max_age = request.request.max_age;
				}
			}
			catch(UnknownHostException e)
			{
				ex = e;
			}
			catch(Exception e)
			{
				
				// A handled redirect leaves ex null, so the task reports success with result
				// cleared and contentLocation set.
				if(! tryParseError(request.info,connection))
				{
					// The server's error body is preferred as the message. Otherwise the
					// exception's class and message are used, and with no connection at all the
					// exception itself is returned.
					String errorString = getErrorString(connection);
					if(errorString != null)
					{
						if(connection != null)
						{	
							errorString = String.format("Error downloading '%s' : %s",connection.getURL(),errorString);
						}
						Logger.w(errorString);
						ex =  getException(e, errorString);
					}
					else
					{
						if(connection != null)
						{
							String errorMessage = String.format("Error downloading '%s' : [%s]%s",
					                connection.getURL(),  e.getClass().getSimpleName(), e.getMessage());
							Logger.w(errorMessage);
							ex = getException(e, errorMessage);	
						}
						else
						{
							ex = e;	
						}
					}
				}
			}
			catch(Throwable th)
			{
				Logger.e(th);
				ex =  new Exception("caught a throwable");
			}
			finally
			{
				if(connection != null)
				{
					connection.disconnect();
				}
				// This also runs after each return inside the try, so the request's timeout is
				// cancelled whenever a connection attempt ends.
				request.timeout.cancel();
			}
			return ex;
		}
		/**
		 * getErrorStream yields null when there is no error body. The resulting failure, like any
		 * read failure, is caught here and null is returned.
		 */
		private String getErrorString(HttpURLConnection connection) {
			
			  try
			  {
				  StringBuilder result = getBody(connection,true);

					if(result != null)
					{
						return result.toString();
					}
			  }
			  catch(Throwable e){
				  if(e != null)
				  {
					  e.printStackTrace();
				  }
			  }
			  return null;
		}

		/**
		 * Wraps the failure together with the message. If building the wrapper throws, the
		 * original exception is returned instead.
		 */
		private Exception getException(Exception e, String message) {
			try{
			return new DownloadException(e, message);
			}
			catch(Throwable e1)
			{
				if(e1 != null)
				{
					Logger.w(e1);
				}
			}
			return e;
		}

		/**
		 * Reads the whole stream as text in the platform default charset, decoding gzip when
		 * Content-Encoding says so. Capacity starts at the larger of Content-Length and 5000, so
		 * an unknown length (-1) gives 5000.
		 */
		private StringBuilder getBody(HttpURLConnection connection,boolean fromErrorStream) throws IOException {
			int contentLength = connection.getContentLength();
			InputStream stream;
			if(fromErrorStream)
			{
				stream = connection.getErrorStream();
			}
			else
			{
				stream = connection.getInputStream();
			}
			
			InputStream inputStream;
			String encoding = connection.getContentEncoding();
			if("gzip".equalsIgnoreCase(encoding))
			{
				inputStream = new GZIPInputStream(stream);
			}
			else{
				inputStream = stream;
			}
			BufferedInputStream input = new BufferedInputStream(inputStream);
			InputStreamReader reader = new InputStreamReader(input);
			StringBuilder result = new StringBuilder(Math.max(contentLength, 5000));
			char[] buff = new char[1024];
			int len;
			long progress = 0;
			while(true){
				len = reader.read(buff);
				if(len == -1)
				{
					break;
				}
				progress += len;
				result.append(buff,0,len);
			}
			reader.close();
			input.close();
			return result;
		}

	static class ResponseStatus {
		public int code;
		public String description;
		/**
		 * The code comes from the three characters after the first space, and the description from
		 * everything after one more character: HTTP/1.1 404 Not Found gives 404 and Not Found. A
		 * string with no space gives null, and non-digits make parseInt throw.
		 */
		static ResponseStatus parse(String string)
		{
			if(string == null)
			{
				return null;
			}
			
			string = string.trim();
			int first = string.indexOf(" ");
			first += 1;
			if(first == 0)
			{
				return null;
			}
			int last = first + 3;
			if(last > string.length())
			{
				last = string.length();
			}
			ResponseStatus status = new ResponseStatus();
			status.code = Integer.parseInt(string.substring(first, last));
			if(last + 1 <= string.length())
			{
				status.description = string.substring(last + 1);
			}
			return status;
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	static class cookies {

		static void init()
	 	{
	 		CookieHandler.setDefault(new CookieManager());
	 	}
	}
	 
 }
