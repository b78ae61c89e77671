/*
 * Abstract completed HTTP exchange exposing method, URL, status, headers, request time and the
 * body as UTF-8 text or parsed JSON.
 */
package com.midafen.shotvibelib;

public abstract class HTTPResponse {

	public abstract String getMethod();
	public abstract String getUrl();
	public abstract int getStatusCode();
	public abstract String getHeaderValue(String headerName);
	public abstract long getRequestTime();

	public abstract String bodyAsUTF8String();
	// throws JSONException if not JSONArray
	public abstract JSONArray bodyAsJSONArray() throws JSONException;
	// throws JSONException if not JSONObject
	public abstract JSONObject bodyAsJSONObject() throws JSONException;

	/**
	 * Example: 404 and 500 count as errors, while 200 and 3xx redirects do not.
	 */
	public final boolean isError() {
		return getStatusCode() >= 400;
	}

}
