/*
 * Performs one request with HttpURLConnection and turns the outcome into a Response.Result holding
 * a code and an optional JSON object. executeRequest checks connectivity, encodes the parameters,
 * sends them as a POST body or a query string, reads the whole reply, maps the HTTP status and the
 * JSON ret field to a code, and then calls the request's Response unless the request is marked
 * interrupted. Exceptions become fixed network codes, so whenever the callback runs it gets a
 * Result.
 */
package com.galvolin.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.utils.Debug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpUrlConnectionClient extends NetworkClient {

	protected HttpUrlConnectionClient() {

	}

	@Override
	protected void executeRequest(RequestBase request) {
		Response.Result result = null;
		if (isNetworkAvailable()) {
			String logTag = "NetworkClientURLConnectionImpl";
			Debug.d(logTag, "Send Http Request URL : "
							+ request.getRequestAddress());
			try {

				StringBuilder builder = new StringBuilder();
				Iterator<Map.Entry<String, String>> iterator = request
						.getParamMap().entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, String> kv = iterator.next();
					// Null values are replaced with an empty string in the request's own map, so a
					// null value is sent as key= and the map itself is changed.
					if (kv.getValue() == null) {
						kv.setValue("");
					}
					// Only values are URL-encoded as UTF-8; keys go in raw. For example, {name: "a
					// b", id: null} gives name=a+b&id= in the map's iteration order, once the
					// trailing ampersand is dropped.
					builder.append(kv.getKey()).append("=")
							.append(URLEncoder.encode(kv.getValue(), "UTF-8"))
							.append("&");
				}

				if (builder.length() > 0)
					builder.deleteCharAt(builder.length() - 1);

				Debug.d(logTag, "builder :" + request.getParamMap().keySet());
				HttpURLConnection httpUrlConnection = null;
				// Any method other than exactly POST puts the parameters after a question mark in
				// the URL; with no parameters the URL ends in a bare question mark.
				if ("POST".equals(request.getRequestMethod())) {
					URL url = new URL(request.getRequestAddress());
					httpUrlConnection = (HttpURLConnection) url
							.openConnection();
					httpUrlConnection
							.setReadTimeout(10000);
					httpUrlConnection
							.setConnectTimeout(10000);
					httpUrlConnection.setRequestMethod(request
							.getRequestMethod());
					httpUrlConnection.setDoOutput(true);
					httpUrlConnection.getOutputStream().write(
							builder.toString().getBytes());
				} else {
					URL url = new URL(request.getRequestAddress() + "?"
							+ builder.toString());
					httpUrlConnection = (HttpURLConnection) url
							.openConnection();
					httpUrlConnection
							.setReadTimeout(10000);
					httpUrlConnection
							.setConnectTimeout(10000);
					httpUrlConnection.setRequestMethod(request
							.getRequestMethod());
				}

				// An interrupted request returns here without calling the Response, so the caller
				// gets no callback.
				if (request.interrupted) {
					return;
				}

				int responseCode = httpUrlConnection.getResponseCode();

				InputStream inputStream = null;
				// A 302 is read from the normal stream like a 2xx; other statuses use the error
				// stream, which can be null and then yields an empty body.
				if ((responseCode >= 200 && responseCode < 300)
						|| responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
					inputStream = httpUrlConnection.getInputStream();
				} else {
					inputStream = httpUrlConnection.getErrorStream();
				}

				if (request.interrupted) {
					return;
				}

				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// The body is read fully into memory in chunks of up to 1 MiB.
				byte array[] = new byte[1048576];
				int length = -1;
				if (inputStream != null) {
					while ((length = inputStream.read(array)) != -1) {
						bytes.write(array, 0, length);
					}
				}
				StringBuilder resultBuilder = new StringBuilder(bytes.toString("UTF-8"));

				Debug.d(logTag,
							"Response URL :" + request.getRequestAddress());
				Debug.d(logTag, "Code : " + responseCode);
				Debug.d(logTag, "Json length : " + resultBuilder.length());

				if ((responseCode >= 200 && responseCode < 300)
						|| responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
					try {
						JSONObject jsonObject = new JSONObject(
								resultBuilder.toString());
						// A missing or non-integer ret throws JSONException, so it ends in
						// PARSE_JSON_ERROR just like a body that is not JSON.
						int ret = jsonObject.getInt("ret");

						JSONObject data = null;
						// For ret 0 only the inner data object is passed on, null if it is absent
						// or not an object; otherwise the whole reply is passed, so its top-level
						// msg is what the request classes read.
						if (ret == 0) {
							data = jsonObject.optJSONObject("data");
						} else {
							data = new JSONObject(resultBuilder.toString());
						}

						result = new Response.Result(ret, data);
					} catch (JSONException e) {
						// Non-JSON body: pass the raw text on under "data"
						JSONObject data = new JSONObject();
						int ret = NetworkCode.PARSE_JSON_ERROR;
						try {
							data.put("data", resultBuilder.toString());
						} catch (JSONException e1) {
							Debug.w(logTag,
									"_connect throw JsonException");
							Debug.w(e1);
							data = null;
						}
						result = new Response.Result(ret, data);
					}
				} else if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
					Debug.w(logTag, "服务器内部错误 (500): "
							+ request.getRequestAddress());
					Debug.w(logTag, "Response: " + resultBuilder.toString());
					result = new Response.Result(NetworkCode.SERVER_INTERNAL_ERROR, null);
				} else if (responseCode >= 500) {
					Debug.w(logTag, "服务器错误 (" + responseCode + "): "
							+ request.getRequestAddress());
					result = new Response.Result(NetworkCode.SERVER_ERROR, null);
				} else if (responseCode >= 400) {
					Debug.w(logTag, "客户端错误 (" + responseCode + "): "
							+ request.getRequestAddress());
					result = new Response.Result(NetworkCode.CLIENT_ERROR, null);
				} else {
					Debug.w(logTag, "未知错误 (" + responseCode + "): "
							+ request.getRequestAddress());
					result = new Response.Result(NetworkCode.UNKNOWN_SERVER_ERROR, null);
				}

			} catch (ProtocolException e) {
				// ProtocolException and SocketTimeoutException are both IOExceptions, so their
				// handlers must stay ahead of the IOException handler.
				Debug.w("NetworkClientURLConnectionImpl",
						"_connect throw ProtocolException");
				Debug.w(e);
				result = new Response.Result(NetworkCode.UNKNOWN_HOST_ERROR, null);
			} catch (SocketTimeoutException e) {
				Debug.w("NetworkClientURLConnectionImpl",
						"_connect throw SocketTimeoutException");
				result = new Response.Result(NetworkCode.NETWORK_TIMED_OUT, null);
			} catch (IOException e) {
				Debug.w("NetworkClientURLConnectionImpl",
						"_connect throw IOException");
				Debug.w(e);
				result = new Response.Result(NetworkCode.UNKNOWN_HOST_ERROR, null);
			} catch (Exception e) {
				Debug.w("NetworkClientURLConnectionImpl",
						"_connect throw Exception");
				Debug.w(e);
				result = new Response.Result(NetworkCode.SERVER_ERROR, null);
			}
		} else {
			result = new Response.Result(NetworkCode.NETWORK_NOT_AVAILABLE, null);
		}
		// An exception thrown by the callback is logged and swallowed, so it never reaches the
		// thread that called send.
		if (!(request.getResponse() == null || request.interrupted)) {
			try {
				request.getResponse().onResponse(result);
			} catch (Exception e) {
				Debug.e("NetworkClientURLConnectionImpl", request.getRequestAddress()
						+ " onResponse throw Exception");
				Debug.e(e);
			}
		}
	}

	/**
	 * 
	 * @return 返回是否网络可用
	 */
	public boolean isNetworkAvailable() {
		// Returns true only when an active network exists and reports itself available; a missing
		// ConnectivityManager gives false.
		ConnectivityManager manager = (ConnectivityManager) GalvolinController
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		} else {
			NetworkInfo[] infos = new NetworkInfo[1];
			infos[0] = manager.getActiveNetworkInfo();
			if (infos != null) {
				for (NetworkInfo info : infos) {
					if (info != null && info.isAvailable()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	protected void beforeRequest(RequestBase request) {

	}

	@Override
	protected void afterRequest(RequestBase request) {
	}

}
