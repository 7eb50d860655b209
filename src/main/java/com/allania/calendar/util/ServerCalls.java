/*
 * Groups network and file helpers: getData posts form-encoded pairs to a URL and parses the reply
 * as JSON, downloadFile fetches a named file from a base URL into a local folder, and errorLog
 * appends exception entries to a text file on external storage. getData keeps its reply, input
 * stream and fallback object in instance fields rather than locals. Each network call uses
 * 15-second connect and read timeouts and blocks the calling thread until it finishes.
 */
package com.allania.calendar.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerCalls {
	Context context;
	private InputStream is;
	JSONObject server_response;

	JSONObject returnvalue;

	public ServerCalls(Context context) {
		this.context = context;
	}

	/**
	 * Returns the parsed reply on success; on a connect or read timeout, or any other exception
	 * not caught earlier, it returns the fallback object built at the start of the try block. A
	 * JSON parse failure is only logged, and the method goes on to return server_response.
	 */
	public JSONObject getData(String url, List<NameValuePair> nameValuePairs) {
		Log.d("url",
				url + "nameValuePairs:" + nameValuePairs.toString());
		HttpParams httpParams = new BasicHttpParams();
		// 15*1000 gives 15000 ms to connect; setSoTimeout applies the same limit to waits between
		// reads.
		HttpConnectionParams.setConnectionTimeout(httpParams, 15*1000);

		HttpConnectionParams.setSoTimeout(httpParams, 15*1000);

		HttpClient httpclient = new DefaultHttpClient(httpParams);
		HttpPost httppost = new HttpPost(url);

		try {
			// fallback response returned on connection failures
			returnvalue = new JSONObject("{\"status\":\"\t\"}");
			// UrlEncodedFormEntity sends the pairs as a form body such as a=1&b=2.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			Log.d("edit user profile", "Execute HTTP Post Request");
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "iso-8859-1"), 8);

			StringBuilder sb = new StringBuilder();
			String line = null;
			// readLine strips line endings, so each line is re-added with "\n"; the JSON parser
			// ignores that whitespace.
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			Log.i("Servercall", sb.toString());
			server_response = new JSONObject(sb.toString());
		} catch (JSONException e) {
			Log.e("JSONException", "error: "+e.toString());
		} catch (NullPointerException e) {
			Log.e("JSONException", "error: "+e.toString());

		} catch (ConnectTimeoutException e) {
			Log.e("ConnectTimeoutException ","Internet Connection not available"+httppost.getURI().toString());
			return returnvalue;

		} catch (SocketTimeoutException e) {
			Log.e("SocketTimeoutException ","Internet Connection not available"+httppost.getURI().toString());
			return returnvalue;
		} catch (Exception e) {
			Log.e("Servercall", "Error in http connection " + e.toString());
			Log.e("InternetConnection","Internet Connection not available"+httppost.getURI().toString());
			return returnvalue;
		} finally {
			// finally runs on every path, including the early returns, so each call shuts down its
			// client's connection manager.
			httpclient.getConnectionManager().shutdown();
		}

		return server_response;
	}
	/**
	 * Writes one entry with the exception text, time, URL and a row of asterisks, using CRLF line
	 * ends; a write failure is only logged.
	 */
	public static void errorLog(String exp,String urls) {
		File dir = new File(Environment.getExternalStorageDirectory()
				+ File.separator + "TimeSheet" + File.separator);
		File logfile = new File(Environment.getExternalStorageDirectory()
				+ File.separator + "TimeSheet" + File.separator + "logfile.txt");
		dir.mkdirs();
		String exception="Exception :"+exp+"\r\n";
		String url ="URL :"+urls+"\r\n**************\r\n";
		// Pattern gives an abbreviated month name, a 12-hour clock and an AM/PM marker.
		String PrintTime =new SimpleDateFormat("MMM-dd-yyyy hh:mm:ss a").format(Calendar
				.getInstance().getTime());
		try {
			// true opens in append mode, so entries accumulate instead of replacing the file.
			FileWriter logWriter = new FileWriter(logfile, true);
			try {
				logWriter.write(exception+"Time :"+PrintTime+"\r\n"+url);
			} finally {
				logWriter.close();
			}

		} catch (IOException e) {
			Log.d("IOException", "Writing error log file");
		}
	}
	
	/**
	 * Fetches Constant.URL + fileName into Constant.imgFile under the same name, overwriting any
	 * existing file; returns false on any IOException.
	 */
	public boolean downloadFile(String fileName) {

		File filepath = new File(Constant.imgFile);
		File noMedia = new File(Constant.imgFile + File.separator);
		noMedia.mkdirs();

		try {

			URL url = new URL(Constant.URL + fileName);
			File file = new File(filepath, fileName);
			long startTime = System.currentTimeMillis();
			Log.d("DownloadManager", "download url:" + url);
			Log.d("DownloadManager", "download file name:" + fileName);

			/* Open a connection to that URL. */
			URLConnection ucon = url.openConnection();
			ucon.setReadTimeout(15 * 1000);
			ucon.setConnectTimeout(15 * 1000);

			/*
			 * Define InputStreams to read from the URLConnection.
			 */
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);

			/*
			 * Read bytes to the Buffer until there is nothing more to read(-1).
			 */

			ByteArrayBuffer baf = new ByteArrayBuffer(5000);
			int current = 0;
			try {
				while ((current = bis.read()) != -1) {
					baf.append(current);
				}
			} finally {
				bis.close();
			}

			// The file is opened only after the download completes, so a failed read leaves any
			// existing file untouched.
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(baf.toByteArray());
				fos.flush();
			} finally {
				fos.close();
			}
			// Integer division truncates, e.g. 1800 ms logs as 1 sec.
			Log.d("DownloadManager", "download ready in"+ ((System.currentTimeMillis() - startTime) / 1000)+ "sec");

			int dotindex = fileName.lastIndexOf('.');

			if (dotindex >= 0) {
				String ext = fileName.substring(0, dotindex);
			}

			return true;

		} catch (IOException e) {
			Log.d("DownloadManager", "Error:" + e);
		}

		return false;
	}
}
