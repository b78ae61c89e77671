/*
 * Transport that MidaFenAPI calls for JSON requests and file uploads; a connection failure is an
 * HTTPException, and MidaFenAPI reads any error status from the returned response.
 */
package com.midafen.shotvibelib;

import java.util.Map;

public interface HTTPLib {
	public interface ProgressListener {
		void onProgress(long bytesUploaded, long bytesTotal);
	}

	HTTPResponse sendRequest(String method, String url, Map<String, String> requestHeaders, String body) throws HTTPException;

	/*
	 * Streams the file as the request body of a PUT, reporting progress
	 */
	HTTPResponse putFile(String url, Map<String, String> requestHeaders, String filePath, String contentType, ProgressListener listener) throws HTTPException;
}
