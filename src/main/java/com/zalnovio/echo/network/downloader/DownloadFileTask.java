/*
 * Streams one file download over HTTP into the location named by fileInfo.result, recording the
 * final URL, a cache lifetime and the ETag on the FileInfo. doTask returns null on success or on
 * unchanged content, and otherwise returns the caught exception. On every path the finally block
 * closes both streams and disconnects.
 */
package com.zalnovio.echo.network.downloader;

import android.accounts.NetworkErrorException;

import com.zalnovio.echo.Logger;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

abstract class DownloadFileTask extends RunnableTask {
	
	public DownloadFileTask(CachableDownloader downloader,
			DownloadedFilesTable.FileInfo fileInfo) {
		super();
		cachableDownloader = downloader;
		this.fileInfo = fileInfo;
	}


	private CachableDownloader cachableDownloader;
	DownloadedFilesTable.FileInfo fileInfo;
	@Override
	protected Exception doTask() {
	
		Exception ex = null;
		HttpURLConnection connection = null;
		InputStream input = null;
		OutputStream output = null;
		try
		{
			fileInfo.networkFetch = true;
			connection = cachableDownloader.createConnection(fileInfo);
			if(connection == null)
			{
				return new NetworkErrorException("No Connection created");
			}
			connection.connect();
			int responseCode = connection.getResponseCode();
			fileInfo.contentLocation = connection.getURL().toString();
			// Error statuses become an IOException, so they leave through the same catch as
			// network failures and are returned to the caller.
			if(responseCode >= 400)
			{
				Logger.d("error downloading %s, server response: %s,%s", fileInfo.url,responseCode,connection.getResponseMessage());
				throw new IOException(String.format("Http exception %s (%s) for '%s' ",responseCode,connection.getResponseMessage(),connection.getURL()));
			}
			String cacheControl = connection.getHeaderField("Cache-Control");
			if(cacheControl != null)
			{
				// Same max-age parse as for content, so max-age=600 gives 600. The Expires header
				// is the fallback.
				Pattern maxAgePattern = Pattern.compile("max-age\\s*=\\s*(\\d*)", Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
				Matcher match = maxAgePattern.matcher(cacheControl);	
				if(match.find())
				{
					String maxAgeString = match.group(1);
					fileInfo.max_age = Integer.parseInt(maxAgeString);
				}
			}
			if(fileInfo.max_age == null)
			{
				if(connection.getExpiration() > 0)
				{
					fileInfo.max_age = (int)((connection.getExpiration() - System.currentTimeMillis())/1000);
				}
			}
			// Checked after the lifetime is read, so a 304 still refreshes max_age and no file is
			// opened or truncated.
			if(responseCode == 304)
			{
				fileInfo.unchanged = true;
				return null;
			}
			
			String contentLengthHeader = connection.getHeaderField("Content-Length");
			int contentLength = -1;
			if(contentLengthHeader != null)
			{
				contentLength = Integer.parseInt(contentLengthHeader);
			}
			// download the file
			String encoding = connection.getContentEncoding();
			if("gzip".equalsIgnoreCase(encoding))
			{
				input = new GZIPInputStream(connection.getInputStream());
			}
			else{
				input = connection.getInputStream();
			}
		   
		    input = new BufferedInputStream(input);
		    Logger.d("opening file %s for write (thread %s)",fileInfo.result,Thread.currentThread().getId());
		    // Opening the output truncates any existing file, which happens only once the status
		    // is below 400 and is not 304.
		    output = new FileOutputStream(fileInfo.result);
		    
		    byte data[] = new byte[1024];
		    int count;
		    
		    // A read of zero or -1 ends the copy.
		    while ((count = input.read(data)) > 0) {
			    try
			    {
			        output.write(data, 0, count);
			    }
			    catch(IOException ex1)
			    {
			    	// A failed write closes the partial file before rethrowing, so the outer catch
			    	// returns the IOException.
			    	Logger.w(ex1);
			    	output.flush();
			        output.close();
			        Logger.d("closed file %s for write (thread %s)",fileInfo.result,Thread.currentThread().getId());
			    	throw ex1;
			    }
		    }
		    
		    output.flush();
		    output.close();
		    Logger.d("closed file %s for write (thread %s)",fileInfo.result,Thread.currentThread().getId());
		    // The ETag is recorded only after the whole body has been written.
		    fileInfo.etag = connection.getHeaderField("ETag");
		    
		    input.close();
		}
		catch(Exception e){
			ex = e;
		}
		finally
		{
			// closes both streams also when a read fails partway
			try { if(output != null) output.close(); } catch(IOException e) { Logger.w(e); }
			try { if(input != null) input.close(); } catch(IOException e) { Logger.w(e); }
			if(connection != null)
			{
				connection.disconnect();
			}
		}
		return ex;
	}
	
}
