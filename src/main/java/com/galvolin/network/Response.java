package com.galvolin.network;

import org.json.JSONObject;

/**
 * Callback for a request's reply. It runs on the worker thread that sent the request.
 */
public abstract class Response {

	public abstract void onResponse(Result result);

	/**
	 * The reply's code (0 = success, see NetworkCode) and its JSON data. A null data (transport
	 * errors, no reply body) becomes an empty JSONObject, so the callbacks' data.has("msg") checks
	 * run and the failure callbacks are reached.
	 */
	public static class Result {

		private final int code;

		private final JSONObject data;

		public Result(int code, JSONObject data) {
			this.code = code;
			this.data = data == null ? new JSONObject() : data;
		}

		public int getCode() {
			return code;
		}

		public JSONObject getData() {
			return data;
		}
	}

}
