package com.dorvofen.core.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorvofen.core.OkHttpClientCached;
import com.dorvofen.core.PwCoreModule;
import com.dorvofen.core.PwLog;
import com.dorvofen.core.exceptions.NoInternetException;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

/**
 * The SDK's calls to its servers.
 */
public final class ServerUtilities {

	private static final String TAG = "ServerUtilities";
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	private ServerUtilities() {
	}

	/**
	 * GETs the url through the shared HTTP cache, which may answer for PwCoreModule's cache TTL.
	 *
	 * @return the body, or null when the server answers with anything but success
	 */
	public static String get(Context context, String url) throws IOException, NoInternetException {
		checkConnection(context);
		HttpURLConnection conn = new OkHttpClientCached.Builder().setContext(context)
		        .setTTL(new URL(url), PwCoreModule.getInstance().getModuleHttpCacheTtl()).build().getTTLedConnection();
		try {
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				PwLog.w(TAG, "GET " + url + " answered " + code);
				return null;
			}
			return read(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * POSTs the JSON body to the url.
	 *
	 * @param readResponse whether the answer's body is wanted
	 * @return the answer's body when wanted, else null
	 * @throws IOException when the server cannot be reached or answers with anything but success
	 */
	public static String post(Context context, String url, String body, boolean readResponse) throws IOException, NoInternetException {
		checkConnection(context);
		Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, body)).build();
		Response response = new OkHttpClient().newCall(request).execute();
		try {
			if (!response.isSuccessful()) {
				throw new IOException("POST " + url + " answered " + response.code());
			}
			return readResponse ? response.body().string() : null;
		} finally {
			response.body().close();
		}
	}

	/**
	 * A Retrofit implementation of the service interface, calling the server at baseUrl through
	 * the shared HTTP cache.
	 */
	public static <T> T getRestService(Context context, Object body, String baseUrl, String method, Class<T> service) throws NoInternetException {
		checkConnection(context);
		PwLog.d(TAG, "REST " + method + " " + baseUrl);
		OkHttpClient client = new OkHttpClientCached.Builder().setContext(context).build().getOkHttpClient();
		return new RestAdapter.Builder().setEndpoint(baseUrl).setClient(new OkClient(client)).build().create(service);
	}

	private static void checkConnection(Context context) throws NoInternetException {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			throw new NoInternetException("No network connection");
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
