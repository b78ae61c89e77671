/*
 * Carries the details of one failed server request: the message for display plus the HTTP method,
 * address, status and both bodies. getTechnicalMessage joins them into a multi-line report.
 */
package com.midafen.shotvibelib;

/*
 * A failed server call: either no response (httpStatusCode 0, cause set) or
 * an error status. getMessage() is readable by users.
 */
public class APIException extends Exception {
	private final int mHttpStatusCode;
	private final String mHttpMethod;
	private final String mUrl;
	private final String mRequestBody;
	private final String mResponseBody;

	public APIException(String message, int httpStatusCode, String httpMethod, String url, String requestBody, String responseBody, Throwable cause) {
		super(message, cause);
		mHttpStatusCode = httpStatusCode;
		mHttpMethod = httpMethod;
		mUrl = url;
		mRequestBody = requestBody;
		mResponseBody = responseBody;
	}

	public int getHttpStatusCode() {
		return mHttpStatusCode;
	}

	public String getUserFriendlyMessage() {
		return getMessage();
	}

	/**
	 * Example: a GET with status 404, no request body and a response body gives the message, a
	 * blank line, the method and URL, "Status: 404" and a "Response:" line. Lines for null bodies
	 * or a missing cause are left out, but the method and URL are always written, and a null one
	 * prints as the text null.
	 */
	public String getTechnicalMessage() {
		StringBuilder sb = new StringBuilder();
		sb.append(getMessage());
		sb.append("\n\n");
		sb.append(mHttpMethod).append(' ').append(mUrl);
		sb.append("\nStatus: ").append(mHttpStatusCode);
		if (mRequestBody != null) {
			sb.append("\nRequest: ").append(mRequestBody);
		}
		if (mResponseBody != null) {
			sb.append("\nResponse: ").append(mResponseBody);
		}
		if (getCause() != null) {
			sb.append("\nCause: ").append(getCause().toString());
		}
		return sb.toString();
	}
}
