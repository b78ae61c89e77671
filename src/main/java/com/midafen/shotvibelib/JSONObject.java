/*
 * Checked-exception wrapper over org.json.JSONObject: each getter turns org.json's unchecked
 * JSONException into this package's checked one, so callers must handle a missing or mistyped
 * field. Every put overload goes through putValue and returns this, so request bodies can be built
 * in a chain with no try block.
 */
package com.midafen.shotvibelib;

/*
 * Thin wrapper around org.json.JSONObject with checked exceptions
 */
public class JSONObject {
	/**
	 * Package-visible so JSONArray.put and the nested put overloads here can insert the raw
	 * object.
	 */
	final org.json.JSONObject mObj;

	JSONObject(org.json.JSONObject obj) {
		mObj = obj;
	}

	public JSONObject() {
		mObj = new org.json.JSONObject();
	}

	public static JSONObject Parse(String s) throws JSONException {
		// Rejects null text with a checked exception, as JSONArray.Parse does.
		if (s == null) {
			throw new JSONException("null JSON text");
		}
		try {
			return new JSONObject(new org.json.JSONObject(s));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public String getString(String name) throws JSONException {
		try {
			return mObj.getString(name);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public long getLong(String name) throws JSONException {
		try {
			return mObj.getLong(name);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public int getInt(String name) throws JSONException {
		try {
			return mObj.getInt(name);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public boolean getBoolean(String name) throws JSONException {
		try {
			return mObj.getBoolean(name);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public double getDouble(String name) throws JSONException {
		try {
			return mObj.getDouble(name);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONObject getJSONObject(String name) throws JSONException {
		try {
			return new JSONObject(mObj.getJSONObject(name));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONArray getJSONArray(String name) throws JSONException {
		try {
			return new JSONArray(mObj.getJSONArray(name));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	/**
	 * has is true for a key holding JSON null; isNull is true for both a missing key and JSON
	 * null, so isNull treats both as absent.
	 */
	public boolean has(String name) {
		return mObj.has(name);
	}

	public boolean isNull(String name) {
		return mObj.isNull(name);
	}

	public JSONObject put(String name, String value) {
		// A null String is stored as JSON null, so the key stays present and serializes as null.
		return putValue(name, value == null ? org.json.JSONObject.NULL : value);
	}

	public JSONObject put(String name, long value) {
		// Numbers and booleans are boxed explicitly so every overload reaches the single
		// Object-taking putValue.
		return putValue(name, Long.valueOf(value));
	}

	public JSONObject put(String name, int value) {
		return putValue(name, Integer.valueOf(value));
	}

	public JSONObject put(String name, boolean value) {
		return putValue(name, Boolean.valueOf(value));
	}

	public JSONObject put(String name, double value) {
		return putValue(name, Double.valueOf(value));
	}

	public JSONObject put(String name, JSONObject value) {
		return putValue(name, value == null ? org.json.JSONObject.NULL : value.mObj);
	}

	public JSONObject put(String name, JSONArray value) {
		return putValue(name, value == null ? org.json.JSONObject.NULL : value.mArr);
	}

	/**
	 * Turns the org.json failure into an unchecked IllegalArgumentException, so callers of put
	 * need no try block.
	 */
	private JSONObject putValue(String name, Object value) {
		try {
			mObj.put(name, value);
		} catch (org.json.JSONException e) {
			// Only a null name or a non-finite number can get here
			throw new IllegalArgumentException(e);
		}
		return this;
	}

	@Override
	public String toString() {
		return mObj.toString();
	}
}
