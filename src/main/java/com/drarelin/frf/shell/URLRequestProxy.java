/*
 * Bridges native code to HTTP on Android: form POSTs and file downloads each run on their own
 * thread, and their results, errors and download progress go back to native handler pointers
 * through callbacks queued with AppThreadRunner. Downloads are cached under the app data directory
 * in a download_cache tree. Each file's folders come from the URL host and path, and its name from
 * the URL name, query and extension, with a .md5 file beside it that holds the checksum fetched
 * from an optional checksum URL. A later request reuses the cached file unless a redownload is
 * forced, the file is missing, or the stored and server checksums differ. Cache reset methods
 * delete one entry or the whole tree, and launchBrowser waits for the UI thread to report whether
 * the browser started.
 */
package com.drarelin.frf.shell;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.drarelin.frf.shell.thread.AppThreadRunner;
import com.drarelin.frf.shell.thread.UIThreadRunnerWithResult;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

public class URLRequestProxy
{
	MainActivity m_mainActivity = null;
	String m_fileDownloadDataDir = null;
	/**
	 * Set as the hostname verifier of each HTTPS connection opened by sendRequestInternal; its
	 * rules live in RelaxedVerifier.
	 */
	final RelaxedVerifier m_relaxedVerifier = new RelaxedVerifier();
	final int FILE_DOWNLOAD_BUFFER_SIZE = 4096;
	/**
	 * Folder under the app data directory that holds every cached download and its .md5 file;
	 * checkedCacheFile rejects any path that resolves outside it.
	 */
	static final String CACHE_DIRECTORY = "download_cache";
	/**
	 * Receives a POST outcome: isError true with the exception message and null data, or false
	 * with an empty string and the full response body in userData.
	 */
	native int responseHandlerCallback(long nativeHandler, boolean isError, String data, byte[] userData);
	/**
	 * Reports a finished download with its path relative to the data directory, its MIME type and
	 * the server checksum, or on failure isError with the exception text and nulls.
	 */
	native int fileCompleteCallback(long nativeHandler, boolean isError, String error, String filePath,
									String mimeType, String checksum);
	/**
	 * Called once per buffer written, with the Content-Length (-1 when the server sends none) and
	 * the running byte count.
	 */
	native int fileProgressCallback(long nativeHandler, long fileSize, long bytesRead);
	/**
	 * Native rewrite applied to every folder path and file name derived from a URL before it is
	 * used on disk.
	 */
	native String makeCrossPlatformFriendly(String str);
	public URLRequestProxy(MainActivity mainActivity)
	{
		m_mainActivity = mainActivity;
		m_fileDownloadDataDir = m_mainActivity.getApplicationInfo().dataDir;
	}

	/**
	 * Runs on the worker thread from sendRequest and posts keys and values, paired by index, as a
	 * URL-encoded form. values must therefore be at least as long as keys. Each outcome (connect,
	 * write, read or close failure, or success) is reported through one queued
	 * responseHandlerCallback.
	 */
	protected void sendRequestInternal(final String urlStr, final String [] keys, final String [] values,
	                                   final long nativeHandlerPtr, final boolean encryptPostData, final String encryptionKey)
	{
		try
		{
			URL url = new URL(urlStr);
			HttpURLConnection conn;
			// If URL is HTTPS
			if(url.getProtocol().toLowerCase(Locale.ENGLISH).equals("https"))
			{
				HttpsURLConnection https = (HttpsURLConnection) url
						.openConnection();
				https.setHostnameVerifier(m_relaxedVerifier);
				conn = https;
			}
			else
			{
				conn = (HttpURLConnection) url.openConnection();
			}

			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches (false);
			conn.setConnectTimeout(15000);
			conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("charset", "utf-8");

			String entity = "";
			for(int i = 0; i < keys.length; ++i)
			{
				String key = keys[i];
				// valueBytes uses the platform default charset and is used only when encrypting;
				// plain values go into the form as text.
				byte[] valueBytes = values[i].getBytes();
				
				String value = values[i];
				if(encryptPostData)
				{
					// The ciphertext becomes Base64 text, which is then URL-encoded like any other
					// value; the line breaks that Base64.DEFAULT adds become %0A.
					value = Base64.encodeToString(SimpleCrypto.encrypt(encryptionKey.getBytes(), valueBytes), Base64.DEFAULT);
				}
				
				// Example: keys {"a","b"} with values {"1","x y"} give a=1&b=x+y; only values pass
				// through URLEncoder, keys are appended as given.
				entity += (i > 0 ? "&" : "") +  key + "=";
				entity += URLEncoder.encode(value, "UTF-8");
			}
			conn.setRequestProperty("Content-Length", Integer.toString(entity.getBytes().length));
			OutputStreamWriter os = new OutputStreamWriter (conn.getOutputStream(), "UTF-8");
			os.write(entity);
			os.flush();

			conn.connect();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
			// The body is gathered in 8-byte reads into baos until read returns -1 at end of
			// stream.
			byte [] buf = new byte[8];
			int len;
			for( ; ; )
			{
				try
				{
					// A read failure is reported as an error, and bytes already collected are
					// dropped.
					len = bis.read(buf);
				}
				catch (final IOException e)
				{
					new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation()
					{
						public void perform()
						{
							responseHandlerCallback(nativeHandlerPtr, true, e.getMessage(), null);
						}
					}).queue();
					return;
				}
				if(len == -1)
				{
					break;
				}
				baos.write(buf, 0, len);
			}
			try
			{
				// A failed close is still reported as an error, even though the whole body was
				// read.
				bis.close();
			}
			catch (final IOException e)
			{
				new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation()
				{
					public void perform()
					{
						responseHandlerCallback(nativeHandlerPtr, true, e.getMessage(), null);
					}
				}).queue();
				return;
			}
			// The body is handed over as raw bytes, with no charset decoding.
			final byte [] result = baos.toByteArray();
			new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation()
			{
				public void perform()
				{
					responseHandlerCallback(nativeHandlerPtr, false, "", result);
				}
			}).queue();
		}
		catch (final Exception e)
		{
			// Catches malformed URLs, connection failures, HTTP error statuses (getInputStream
			// throws for them), encryption failures and null or mismatched arrays.
			new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation()
			{
				public void perform()
				{
					responseHandlerCallback(nativeHandlerPtr, true, e.getMessage(), null);
				}
			}).queue();
		}
	}

	/*
	 * Create a thread to execute the http request in the background
	 */
	public boolean sendRequest(final String urlStr, final String [] keys, final String [] values,
	                           final long nativeHandlerPtr, final boolean encryptPostData, final String encryptionKey)
	{
		// Returns true as soon as the thread starts; the response arrives later through
		// responseHandlerCallback. A null encryptionKey is passed on as an empty string.
		new Thread(new Runnable() {
	        public void run() {
	        	sendRequestInternal(urlStr, keys, values, nativeHandlerPtr, encryptPostData, encryptionKey == null ? "" : encryptionKey);
	        }
		}, "HTTPRequest").start();
		return true;
	}
	
	/**
	 * POSTs with no body and returns the whole response as text, or throws to the caller on
	 * failure. Each byte is written as one char, which fits ASCII text such as a hex digest.
	 */
	String getChecksumFromUrl(String url) throws IOException
	{
		URL checksumURL = new URL(url);
		HttpURLConnection con = (HttpURLConnection) checksumURL.openConnection();
		con.setRequestMethod("POST");
		con.setDoInput(true);
		con.connect();
		
		InputStream is = con.getInputStream();
		StringWriter sw = new StringWriter();
		for( ; ; )
		{
			// Reads 24 bytes at a time until read returns -1.
			byte[] buffer = new byte[24];
			int bytesRead = is.read(buffer, 0, 24);
			if(bytesRead == -1)
			{
				is.close();
				break;
			}
			for(int i = 0; i < bytesRead; i++)
			{
				sw.write(buffer[i]);
			}
		}
		return sw.toString();
	}
	
	/**
	 * Runs on the worker thread from sendFileDownloadRequest. It maps the URL to a cache file and
	 * its .md5 file, and returns the cached copy when reDownload is false and the cache is still
	 * valid. Otherwise it downloads the body into the cache with progress callbacks and writes the
	 * server checksum beside it. Each outcome ends in one queued fileCompleteCallback.
	 */
	protected void sendFileDownloadRequestInternal(final String url, final String checksumUrl, final boolean reDownload,
			final long nativeCompleteHandlerPtr, final long nativeProgressHandlerPtr)
	{
		try
		{
			String serverCheckSum = "";
			if(checksumUrl != null && !checksumUrl.equals(""))
			{
				// A failure here aborts the whole request through the outer catch, before any
				// cache file is touched.
				serverCheckSum = getChecksumFromUrl(checksumUrl);
			}
			String newUrlPath = getPathFromUrl(url);
			newUrlPath = makeCrossPlatformFriendly(newUrlPath);
			String fileName = getNameFromUrl(url);
			fileName = makeCrossPlatformFriendly(fileName);
			// Both target paths are checked before any file is read or written, so a URL whose
			// rewritten path resolves outside the cache fails here with an IOException.
			checkedCacheFile(new File(m_fileDownloadDataDir + "/" + CACHE_DIRECTORY + newUrlPath, fileName));
			checkedCacheFile(new File(m_fileDownloadDataDir + "/" + CACHE_DIRECTORY + newUrlPath, fileName + ".md5"));

			if(!reDownload)
			{
				boolean doDownload = false;

				File f  = new File(m_fileDownloadDataDir + "/" + CACHE_DIRECTORY + newUrlPath, fileName);
				File checksumFile  = new File(m_fileDownloadDataDir + "/" + CACHE_DIRECTORY + newUrlPath, fileName + ".md5");

				if (!f.exists())
				{  
					doDownload = true;
				}
				else
				{
					// With no checksum URL, or no stored .md5 file, an existing cached file is
					// reused as is.
					if ((checksumUrl != null) && !checksumUrl.equals("") && checksumFile.exists())
					{
						// The checksum is requested again here, and this value is the one reported
						// to the callback.
						serverCheckSum = getChecksumFromUrl(checksumUrl);
						Scanner s = new Scanner(checksumFile);
						// Only the first whitespace-separated token of the stored checksum file, or ""
						// when a download without checksum left it empty, is compared with the server value.
						String localCheckSum = s.hasNext() ? s.next() : "";
						s.close();
						if(!localCheckSum.equals(serverCheckSum))
						{
							doDownload = true;
						}
					}
				}
				
				if (!doDownload)
				{
					InputStream is = new FileInputStream(f);
					// When no type is guessed from the file's contents, the file name's extension
					// is tried; a null result is sent as an empty string.
					String guessedMimeType = URLConnection.guessContentTypeFromStream(is);
					if (guessedMimeType == null)
					{
						guessedMimeType = URLConnection.guessContentTypeFromName(fileName);
					}
					final String mimeType = guessedMimeType;

					is.close();
					
					// newUrlPath starts and ends with '/', so the parts join directly, e.g.
					// /download_cache/host/a/ plus b.txt gives /download_cache/host/a/b.txt.
					final String filePath = "/" + CACHE_DIRECTORY + newUrlPath + fileName;
					final String serverCheckSumCopy = serverCheckSum;
					new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation()
					{
						public void perform()
						{
							fileCompleteCallback(nativeCompleteHandlerPtr, false, null, filePath, mimeType != null ? mimeType : "", serverCheckSumCopy);
						}
					}).queue();
					return;
				}
			}

			URL filePathUrl = new URL(url);

			HttpURLConnection con = (HttpURLConnection) filePathUrl.openConnection();
			// The file itself is fetched with a POST that carries no body.
			con.setRequestMethod("POST");
			con.setDoInput(true);
			con.connect();
			
			File cachePath = new File(m_fileDownloadDataDir + "/" + CACHE_DIRECTORY + newUrlPath);

			if(!cachePath.exists())
			{
				// mkdirs creates the host and path folders; if they cannot be made, the request
				// fails before any file is opened.
				if(!cachePath.mkdirs())
				{
					throw (new Exception("Unable to create cache file!"));
				}
			}

			File f  = new File(m_fileDownloadDataDir + "/" + CACHE_DIRECTORY + newUrlPath, fileName);

			InputStream is = con.getInputStream();
			FileOutputStream fos = new FileOutputStream(f);
			// On a fresh download the MIME type is the server's Content-Type header, whereas a
			// cache hit guesses it from the file.
			final String mimeType = con.getContentType();
			
			long fileSize = con.getContentLength(), bytesRead = 0;
			try
			{
				for( ; ; )
				{
					byte[] buffer = new byte[FILE_DOWNLOAD_BUFFER_SIZE];
					int numBytesRead = is.read(buffer, 0, FILE_DOWNLOAD_BUFFER_SIZE);
					if(numBytesRead == -1)
					{
						fos.close();
						is.close();
						break;
					}
					fos.write(buffer, 0, numBytesRead);

					bytesRead += numBytesRead;

					// The callback can capture only effectively final values, hence the copies;
					// each buffer queues its own progress callback, and none are queued when the
					// progress pointer is 0.
					final long fileSizeCopy = fileSize, bytesReadCopy = bytesRead;
					if(nativeProgressHandlerPtr != 0)
					{
						new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation()
						{
							public void perform()
							{
								fileProgressCallback(nativeProgressHandlerPtr, fileSizeCopy, bytesReadCopy);
							}
						}).queue();
					}
				}
			}
			catch (final IOException e)
			{
				// A broken transfer leaves no partial file that a later request would take as
				// complete.
				fos.close();
				is.close();
				f.delete();
				throw e;
			}

			final String filePath = "/" + CACHE_DIRECTORY + newUrlPath + fileName;
			final String serverCheckSumCopy = serverCheckSum;
			// The .md5 file is written only after the whole body is stored, so it holds the server
			// checksum, or stays empty when none was fetched.
			File checksumFile = new File(m_fileDownloadDataDir + "/" + CACHE_DIRECTORY + newUrlPath, fileName + ".md5");
			
			fos = new FileOutputStream(checksumFile);
			fos.write(serverCheckSum.getBytes(), 0, serverCheckSum.length());
			fos.close();
			new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation()
			{
				public void perform()
				{
					fileCompleteCallback(nativeCompleteHandlerPtr, false, null, filePath, mimeType != null ? mimeType : "", serverCheckSumCopy);
				}
			}).queue();
		}
		catch (final Exception e)
		{
			// e.toString() carries the exception class and message; path, type and checksum are
			// null on failure.
			new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation()
			{
				public void perform()
				{
					fileCompleteCallback(nativeCompleteHandlerPtr, true, e.toString(), null, null, null);
				}
			}).queue();
		}
	}
	
	/**
	 * forceDownload becomes reDownload, and the argument order differs from
	 * sendFileDownloadRequestInternal. Returns true once the thread starts; the outcome arrives
	 * through the callbacks.
	 */
	public boolean sendFileDownloadRequest(final String url, final long nativeCompleteHandlerPtr,
			final String checksumUrl, final long nativeProgressHandlerPtr, final boolean forceDownload)
	{
		new Thread(new Runnable() {
	        public void run() {
	        	sendFileDownloadRequestInternal(url, checksumUrl, forceDownload, nativeCompleteHandlerPtr, nativeProgressHandlerPtr);
	        }
		}, "FileDownloadRequest").start();
		return true;
	}
	
	/**
	 * Deletes the cached file for the URL but leaves its .md5 file. An unparsable URL or a path
	 * outside the cache returns false, and a missing file counts as success. Otherwise the result
	 * is that of delete().
	 */
	public boolean resetDownloadedFileCache(final String url)
	{
		String newUrlPath = null;
		String fileName = null;
		File f = null;
		try
		{
			newUrlPath = getPathFromUrl(url);
			newUrlPath = makeCrossPlatformFriendly(newUrlPath);
			fileName = getNameFromUrl(url);
			fileName = makeCrossPlatformFriendly(fileName);
			f = checkedCacheFile(new File(m_fileDownloadDataDir + "/" + CACHE_DIRECTORY + newUrlPath, fileName));
		}
		catch (Exception ex)
		{
			Log.w("FRF", "URLRequestProxy:: Unable to reset cache: " + ex.getMessage());
			return false;
		}
			
		if(!f.exists())
		{
			Log.w("FRF", "URLRequestProxy:: Unable to reset cache: File does not exist!");
			return true;				
		}
		else
		{
			return f.delete();
		}
	}
	
	/**
	 * A missing cache folder counts as already reset, while a plain file at that path returns
	 * false.
	 */
	public boolean resetAllDownloadedFilesCache()
	{
		File f = new File(m_fileDownloadDataDir + "/" + CACHE_DIRECTORY);
		
		if(!f.exists())
		{
			Log.w("FRF", "URLRequestProxy:: Unable to reset cache: cache directory not found!");
			return true;				
		}
		if(!f.isDirectory())
		{
			Log.e("FRF", "URLRequestProxy:: Unable to reset cache: invalid cache directory!");
			return false;	
		}
		
		if(!deleteFolderAndContents(f))
		{
			Log.e("FRF", "URLRequestProxy:: Unable to reset cache: unable delete to cache directory or one its content!");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Tries Wi-Fi, then mobile, then the active network, returning true at the first one that
	 * reports connected.
	 */
	public boolean isNetworkAvailable()
	{
		ConnectivityManager cm = (ConnectivityManager)m_mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(networkInfo != null && networkInfo.isConnected()) {
		  return true;
		}
		networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if(networkInfo != null && networkInfo.isConnected())
		{
		  return true;
		}
		networkInfo = cm.getActiveNetworkInfo();
		if(networkInfo != null && networkInfo.isConnected())
		{
		  return true;
		}
		return false;
	}
	
	/**
	 * getCanonicalPath resolves '..' and symbolic links before the prefix test. The trailing
	 * separator on base stops a sibling such as download_cache2 from matching. Returns the same
	 * File so callers can use it directly.
	 */
	private File checkedCacheFile(File file) throws IOException
	{
		String base = new File(m_fileDownloadDataDir, CACHE_DIRECTORY).getCanonicalPath() + File.separator;
		if(!file.getCanonicalPath().startsWith(base))
		{
			throw new IOException("Cache file path is outside the cache directory: " + file.getPath());
		}
		return file;
	}

	/**
	 * Children go first because File.delete fails on a non-empty directory. The walk stops at the
	 * first failed delete and leaves what remains in place.
	 */
	public static boolean deleteFolderAndContents(File fileOrDirectory)
	{
	    if (fileOrDirectory.isDirectory())
	    {
	    	for (File child : fileOrDirectory.listFiles())
	    	{
	    		if (!deleteFolderAndContents(child))
	    			return false;
	    	}
	    }
	    
	    return fileOrDirectory.delete();
	}

	/**
	 * Starts the intent on the UI thread and blocks the caller until it is done. inApp opens
	 * BrowserActivity with the url and local flag as extras; otherwise ACTION_VIEW lets the system
	 * choose. Returns false when startActivity throws, e.g. when no activity handles the URL.
	 */
	boolean launchBrowser(final String url, final boolean localURL, final boolean inApp)
	{
		final UIThreadRunnerWithResult<Boolean> runner = new UIThreadRunnerWithResult<Boolean>(m_mainActivity, new UIThreadRunnerWithResult.Operation<Boolean>()
		{
			public Boolean perform()
			{
				try
				{
					Intent i;
					if(inApp)
					{
						i = new Intent(m_mainActivity, BrowserActivity.class);
						i.putExtra("local", localURL);
						i.putExtra("url", url);
					}
					else
					{
						i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					}
					m_mainActivity.startActivity(i);
				}
				catch (Exception ex)
				{
					Log.w("FRF", "Unable to launch browser: " + ex.getMessage());
					return false;
				}
				return true;
			}
		});
		
		boolean result = runner.startAndWaitUntillComplete();
		return result;
	}
	
	public static String getPathFromUrl(String urlParm) throws MalformedURLException
	{
		URL url = new URL(urlParm);
		String pathName;
		String fileString = url.getPath();
		String hostName = url.getHost();
		
		pathName = fileString.substring(0, fileString.lastIndexOf('/'));
		pathName = "/" + hostName + (pathName == "" ? "" : pathName) + "/";
		return pathName;
	}
	
	/**
	 * Joins the last path segment, the decoded query wrapped in underscores, and the extension.
	 * Example: /dir/img.png?size=2 gives img_size=2_.png, and /dir/readme gives readme.
	 */
	public static String getNameFromUrl(String urlParm) throws MalformedURLException, UnsupportedEncodingException
	{
		URL url = new URL(urlParm);
		String fileString = url.getPath();
		
		// A dot before the last '/' belongs to a folder, so the name then has no extension.
		int extIndex = fileString.lastIndexOf('.') > fileString.lastIndexOf('/') ? fileString.lastIndexOf('.') : -1;
		
		String urlFileName = fileString.substring(fileString.lastIndexOf('/') + 1, extIndex == -1 ? fileString.length() : extIndex);
		String urlExtension = "";
		
		if(extIndex != -1)
			urlExtension = fileString.substring(fileString.lastIndexOf('.') + 1, fileString.length());
		
		String queryString = "";
		
		if(url.getQuery() != null)
		{
			// The query is decoded with the platform default charset; callers apply
			// makeCrossPlatformFriendly to the finished name.
			queryString = URLDecoder.decode(url.getQuery(), Charset.defaultCharset().name());
		}
		
		String fullFileName = urlFileName + (queryString == "" ? "" : "_" + queryString + "_") +
				(urlExtension == "" ? "" : ("." + urlExtension));

		return fullFileName;
	}
}
