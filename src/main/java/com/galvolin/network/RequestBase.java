/*
 * Holds what a request sends: the address, the method (POST unless changed), string parameters and
 * the response handler. Three volatile flags track its lifecycle. The setters return this so calls
 * can be chained, and connect hands the whole object to the controller's client for sending.
 */
package com.galvolin.network;

import com.galvolin.engine.controller.GalvolinController;

import java.util.HashMap;
import java.util.Map;

public class RequestBase {

	// Response
	protected Response response;

	// params
	protected Map<String, String> paramMap = new HashMap<String, String>();

	protected String requestMethod = "POST";

	protected String address;

	protected volatile boolean interrupted = false;
	protected volatile boolean finished = false;
	protected volatile boolean processing = false;

	protected void markProcessing() {
		processing = true;
	}

	protected void markFinished() {
		processing = false;
		finished = true;
	}

	public RequestBase addParam(String key, String value) {
		paramMap.put(key, value);
		return this;
	}

	public void connect() {
		GalvolinController.getInstance().getClient().send(this);
	}

	public Map<String, String> getParamMap() {
		return paramMap;
	}

	/**
	 * return the request address of request.
	 */
	public String getRequestAddress() {
		return address;
	}

	public String getRequestMethod() {
		return requestMethod;
	}

	public Response getResponse() {
		return response;
	}

	public void interrupt() {
		interrupted = true;
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isInterrupted() {
		return interrupted;
	}

	public boolean isProcessing() {
		return processing;
	}

	/**
	 * Clears all three flags, returning the object to its state before markProcessing was called.
	 */
	public void reset() {
		interrupted = false;
		finished = false;
		processing = false;
	}

	public RequestBase setRequestAddress(String url) {
		this.address = url;
		return this;
	}

	public RequestBase setRequestMethod(String method) {
		this.requestMethod = method;
		return this;
	}

	public RequestBase setResponse(Response response) {
		this.response = response;
		return this;
	}

}
