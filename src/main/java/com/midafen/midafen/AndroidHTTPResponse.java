/*
 * Holds one completed HTTP exchange as plain values and exposes it through the HTTPResponse
 * interface, so library code can read the status, body and headers without Android networking
 * types. The body is kept once as text and parsed only when asked for.
 */
package com.midafen.midafen;

import com.midafen.shotvibelib.HTTPResponse;
import com.midafen.shotvibelib.JSONArray;
import com.midafen.shotvibelib.JSONException;
import com.midafen.shotvibelib.JSONObject;

import java.util.List;
import java.util.Map;

public class AndroidHTTPResponse extends HTTPResponse {
    private final String mMethod;
    private final String mUrl;
    private final long mRequestTime;

    private int mStatusCode;
    private String mBody;
    private Map<String, List<String>> mHeaders;

    public AndroidHTTPResponse(String method,
                               String url,
                               long requestTime,
                               int statusCode,
                               String body,
                               Map<String, List<String>> headers) {
        mMethod = method;
        mUrl = url;
        mRequestTime = requestTime;
        mStatusCode = statusCode;
        mBody = body;
        mHeaders = headers;
    }

    @Override
    public String getMethod() {
        return mMethod;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public long getRequestTime() {
        return mRequestTime;
    }

    @Override
    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public JSONObject bodyAsJSONObject() throws JSONException {
        // Parses the stored text on every call with nothing cached, so repeated calls parse again,
        // and a body that is not a JSON object surfaces as JSONException.
        return JSONObject.Parse(mBody);
    }

    @Override
    public JSONArray bodyAsJSONArray() throws JSONException {
        return JSONArray.Parse(mBody);
    }

    @Override
    public String bodyAsUTF8String() {
        return mBody;
    }

    @Override
    public String getHeaderValue(String headerName) {
        // Map.get matches the key exactly, so the name must have the same spelling and case as the
        // map's keys. Only the first value is returned: for the list ["a", "b"] this gives "a",
        // and an absent or empty list gives null.
        List<String> values = mHeaders.get(headerName);

        if (values == null || values.size() == 0) {
            return null;
        } else {
            return values.get(0);
        }
    }
}
