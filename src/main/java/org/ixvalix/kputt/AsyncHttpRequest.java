/*
 * Sends one form-encoded HTTP POST on its own thread and hands the response body back through a
 * Handler. The constructor stores the URL, the name-value pairs and the handler, then starts the
 * thread, so the caller only has to build the object. run posts with 30-second connect, read and
 * connection-pool timeouts and reads the body line by line. It puts the body, or the string
 * "IOException" on failure, under the "response" key of a Message's data Bundle.
 */
package org.ixvalix.kputt;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class AsyncHttpRequest extends Thread {
	private final ArrayList<NameValuePair> mNVPairs;
	private final String mURL;
	private final Handler mHandler;

	private static final String ENCODING = "iso-8859-1";
	/**
	 * In milliseconds: 30 * 1000 is 30 seconds, used for all three timeouts in run.
	 */
	public static final int TIMEOUT = 30 * 1000;

	public AsyncHttpRequest(String url, ArrayList<NameValuePair> nvPairs,
			Handler handler) {
		mURL = url;
		mNVPairs = nvPairs;
		mHandler = handler;

		// start comes last, so every final field is assigned before run can read it.
		start();
	}

	/**
	 * Decodes as ISO-8859-1 and ends every line, the last included, with '\n', so "a\r\nb" becomes
	 * "a\nb\n"; a null stream gives "".
	 */
	private static String toString(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();

		if (is != null) {

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, ENCODING));
			String line;

			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
		}
		return sb.toString();
	}

	@Override
	public void run() {
		Bundle data = new Bundle();

		try {
			HttpClient client = new DefaultHttpClient();
			HttpParams params = client.getParams();

			HttpConnectionParams.setConnectionTimeout(params, AsyncHttpRequest.TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, AsyncHttpRequest.TIMEOUT);
			ConnManagerParams.setTimeout(params, AsyncHttpRequest.TIMEOUT);

			HttpPost post = new HttpPost(mURL);
			post.setEntity(new UrlEncodedFormEntity(mNVPairs));

			HttpResponse response = client.execute(post);
			String postOutput = toString(response.getEntity().getContent());

			data.putString("response", postOutput);
		} catch (IOException e) {
			Log.e("AsyncHttpRequest", e.getMessage());
			data.putString("response", "IOException");
		}

		// With no handler the request still runs, but its result is dropped.
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage();
			msg.setData(data);
			mHandler.sendMessage(msg);
		}
	}
}
