/*
 * Wraps org.json.JSONArray so callers get a checked JSONException on parse, index or type errors
 * instead of org.json's unchecked one; the put methods return this for chaining.
 */
package com.midafen.shotvibelib;

/*
 * Thin wrapper around org.json.JSONArray with checked exceptions
 */
public class JSONArray {
	/**
	 * Package-visible so JSONObject.put can nest the raw array.
	 */
	final org.json.JSONArray mArr;

	JSONArray(org.json.JSONArray arr) {
		mArr = arr;
	}

	public JSONArray() {
		mArr = new org.json.JSONArray();
	}

	public static JSONArray Parse(String s) throws JSONException {
		// Null text gets a checked JSONException here instead of reaching the org.json
		// constructor.
		if (s == null) {
			throw new JSONException("null JSON text");
		}
		try {
			return new JSONArray(new org.json.JSONArray(s));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public int length() {
		return mArr.length();
	}

	public JSONObject getJSONObject(int index) throws JSONException {
		try {
			return new JSONObject(mArr.getJSONObject(index));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public String getString(int index) throws JSONException {
		try {
			return mArr.getString(index);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public long getLong(int index) throws JSONException {
		try {
			return mArr.getLong(index);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONArray put(String value) {
		// A null value is stored as JSON null; put(JSONObject) follows the same rule.
		mArr.put(value == null ? org.json.JSONObject.NULL : value);
		return this;
	}

	public JSONArray put(long value) {
		mArr.put(value);
		return this;
	}

	public JSONArray put(JSONObject value) {
		mArr.put(value == null ? org.json.JSONObject.NULL : value.mObj);
		return this;
	}

	@Override
	public String toString() {
		return mArr.toString();
	}
}
