package de.d360.android.sdk.v2.net;

import android.content.Context;

import de.d360.android.sdk.v2.utils.D360Date;
import de.d360.android.sdk.v2.utils.D360Log;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;
import de.d360.android.sdk.v2.utils.D360String;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Downloader for overlays background images
 */
public class FileDownloader {
	public static final String MIME_JPEG = "image/jpeg";
	public static final String MIME_PNG = "image/png";
	public static final String MIME_GIF = "image/gif";

	private int CONNECTION_TIMEOUT_MILLIS = 5000;

	private String FILE_URL;
	private String outputPath;

	/**
	 * Static cache shared by all instances, mapping URL to saved file path. A null value means an
	 * instance has claimed the URL and is fetching it; a failed fetch gives the claim up.
	 */
	public static Map<String, String> downloadedFiles = new HashMap<>();

	private String downloadedPath = null;
	
	/**
	 * Constructor 
	 * 
	 * Assigns file URLs to variables and prepares the storage to be used.
	 */
	public FileDownloader(String url){
		// A URL already in the cache leaves FILE_URL null. download() then returns the cached
		// path, or null while another instance is fetching it.
		if(downloadedFiles.containsKey(url)){
			downloadedPath = downloadedFiles.get(url);
		}
		else{
			FILE_URL = url;
			// The first instance for a URL claims it by storing null.
			downloadedFiles.put(url, null);
		}
		if (D360SdkInternalCore.getApplicationContext() != null) {
			try {
				Context c = D360SdkInternalCore.getApplicationContext();
				File outputDir = null;
				if (c != null) {
					outputDir = c.getFilesDir();
				}

				if (outputDir != null) {
					outputPath = outputDir.getPath();
				}
			}
			catch (NullPointerException exc) {
				D360Log.e("(FileDownloader#constructor()) NullPointerException throwed");
			}
		}
	}

	/**
	 * Sets the connection timeout
	 *
	 * @param millis
	 */
	public void setConnectionTimeoutMillis(int millis){
		CONNECTION_TIMEOUT_MILLIS = millis;
	}
	
	/**
	 * Downloads the file from the server and saves it to the device's internal storage
	 */
	public String download(){
		// Only the instance that claimed the URL fetches it, and only until a path is set.
		if(downloadedPath == null && FILE_URL != null){
			InputStream inputStream = null;
			OutputStream outputStream = null;
			HttpParams params = null;
			HttpResponse response = null;
			HttpGet request = null;

			try {
				request = new HttpGet(FILE_URL);
			}
			catch (IllegalArgumentException exc) {
				D360Log.e("(FileDownloader#download()) Incorrect URL given for downloader: " + FILE_URL);
			}

			params = new BasicHttpParams();
			// The same value is used for the connect timeout and the socket read timeout.
			HttpConnectionParams.setConnectionTimeout(params, RequestUtils.getDefaultTimeout(CONNECTION_TIMEOUT_MILLIS));
			HttpConnectionParams.setSoTimeout(params, RequestUtils.getDefaultTimeout(CONNECTION_TIMEOUT_MILLIS));
			// Redirects are not followed. A 3xx response fails the SC_OK check below and nothing
			// is saved.
			HttpClientParams.setRedirecting(params, false);

			DefaultHttpClient client = new DefaultHttpClient(params);
			Map<String, String> headers = RequestUtils.getDefaultHttpHeaders(null);
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null) {
					// Set headers to the request
					if (request != null) {
						request.addHeader(entry.getKey(), entry.getValue());
					}
				}
			}

			try {
				if (request != null) {
					response = client.execute(request);
				}
			} catch (IOException e) {
				D360Log.e("(FileDownloader#download()) I/O Exception while downloading image");
			}

			if(response != null){
				byte[] buffer = new byte[1024];
				int bytesRead;
				HttpEntity entity = response.getEntity();

				if(entity != null){
					try {
						inputStream = entity.getContent();
					} catch (IllegalStateException e) {
						D360Log.handleException(e);
					} catch (IOException e) {
						D360Log.handleException(e);
					}
				}

				if(inputStream != null){
					Integer responseCode = response.getStatusLine().getStatusCode();
					// Only status 200 writes a file.
					if(responseCode == HttpStatus.SC_OK){
						String fileName = null;
						String extension = null;

						Header contentTypeHeader = entity.getContentType();
						if(contentTypeHeader != null){
							String contentType = contentTypeHeader.getValue();
							extension = this.resolveFileExtension(contentType);
						}

						// The file name comes from the current date string, not from the URL.
						fileName = D360String.md5(D360Date.getCurrentDateString());
						String outputFilename = outputPath + "/" + fileName;
						// An unknown or missing content type gives a file with no extension.
						if(extension != null){
							outputFilename += "." + extension;
						}
						
						try {
							outputStream = new FileOutputStream(outputFilename);
						} catch (FileNotFoundException e) {
							D360Log.e("(FileDownloader#download()) Error writing output file: " + outputFilename);
						}

						boolean saved = false;
						if(outputStream != null){
							try {
								while((bytesRead = inputStream.read(buffer)) != -1){
									outputStream.write(buffer, 0, bytesRead);
								}
								saved = true;
							} catch (IOException e) {
								D360Log.e("(FileDownloader#download()) Error saving file from stream: " + outputFilename);
							}
						}

						if(outputStream != null){
							try {
								outputStream.flush();
								outputStream.close();
							} catch (IOException e) {
								saved = false;
								D360Log.e("(FileDownloader#download()) Error saving file: " + outputFilename);
							}
						}
						
						// Once the whole file is saved, the path is stored in both the cache and
						// this instance, so later calls return it without a request.
						if(saved){
							downloadedFiles.put(FILE_URL, outputFilename);
							downloadedPath = outputFilename;
							D360Log.d("(FileDownloader#download()) File URL: " + FILE_URL + " | file location: " + outputFilename);
						}
					}
				}
			}			
			client.getConnectionManager().shutdown();
			// A failed fetch gives up the claim, so a later downloader tries the URL again.
			if(downloadedPath == null){
				downloadedFiles.remove(FILE_URL);
			}
		}
		return downloadedPath;
	}
	
	/**
	 * Resolves which file extension to use
	 * 
	 * @return String, file extension
	 */
	protected String resolveFileExtension(String contentType){
		String extension = null;
		String FileContentType = null;
		if(contentType != null){
			// The match is exact after lowercasing. "Image/PNG" gives "png", but "image/png; q=1"
			// gives null.
			FileContentType = contentType.toLowerCase(Locale.getDefault());
			D360Log.d("(FileDownloader#resolveFileExtension()) File content type: " + FileContentType);
		}
		
		if(FileContentType != null){
			D360Log.d("(FileDownloader#resolveFileExtension()) FileContentType == MIME_JPEG: " + ((FileContentType.equals(MIME_JPEG)) ? "true" : "false"));
		}
		
		if(FileContentType != null){
			if(FileContentType.equals(MIME_JPEG)){
				extension = "jpg";
			}
			if(FileContentType.equals(MIME_PNG)){
				extension = "png";
			}
			if(FileContentType.equals(MIME_GIF)){
				extension = "gif";
			}
		}
		return extension;
	}
}
