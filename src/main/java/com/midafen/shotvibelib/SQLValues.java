/*
 * An ordered list of typed values for a statement's placeholders, built from create with chained
 * add calls. Each Val records its type and one meaningful field; the other fields hold zero or
 * null, so readers switch on getType before reading a value. Iteration follows insertion order,
 * which must match the order of the placeholders.
 */
package com.midafen.shotvibelib;

import java.util.Iterator;

/*
 * Values bound to the placeholders of an SQL statement, in order
 */
public class SQLValues implements Iterable<SQLValues.Val> {
	public enum Type {
		NULL,
		INT,
		LONG,
		DOUBLE,
		STRING
	}

	public static class Val {
		private final Type mType;
		private final int mIntValue;
		private final long mLongValue;
		private final double mDoubleValue;
		private final String mStringValue;

		private Val(Type type, int intValue, long longValue, double doubleValue, String stringValue) {
			mType = type;
			mIntValue = intValue;
			mLongValue = longValue;
			mDoubleValue = doubleValue;
			mStringValue = stringValue;
		}

		public Type getType() {
			return mType;
		}

		public int getIntValue() {
			return mIntValue;
		}

		public long getLongValue() {
			return mLongValue;
		}

		public double getDoubleValue() {
			return mDoubleValue;
		}

		public String getStringValue() {
			return mStringValue;
		}

		/**
		 * Gives text in SQL literal style, for example add(7) shows 7, add("ab") shows 'ab' and
		 * addNull shows NULL.
		 */
		@Override
		public String toString() {
			switch (mType) {
				case NULL:
					return "NULL";
				case INT:
					return Integer.toString(mIntValue);
				case LONG:
					return Long.toString(mLongValue);
				case DOUBLE:
					return Double.toString(mDoubleValue);
				case STRING:
					return "'" + mStringValue + "'";
				default:
					throw new IllegalStateException("Unknown type: " + mType);
			}
		}
	}

	private final ArrayList<Val> mValues = new ArrayList<Val>();

	/**
	 * Private, so instances come only from create.
	 */
	private SQLValues() {
	}

	public static SQLValues create() {
		return new SQLValues();
	}

	public SQLValues add(int value) {
		mValues.add(new Val(Type.INT, value, 0, 0, null));
		return this;
	}

	public SQLValues add(long value) {
		mValues.add(new Val(Type.LONG, 0, value, 0, null));
		return this;
	}

	public SQLValues add(double value) {
		mValues.add(new Val(Type.DOUBLE, 0, 0, value, null));
		return this;
	}

	/**
	 * A null string is stored as a NULL entry rather than a STRING, so binding code never meets a
	 * STRING entry holding null.
	 */
	public SQLValues add(String value) {
		if (value == null) {
			return addNull();
		}
		mValues.add(new Val(Type.STRING, 0, 0, 0, value));
		return this;
	}

	public SQLValues addNull() {
		mValues.add(new Val(Type.NULL, 0, 0, 0, null));
		return this;
	}

	public int size() {
		return mValues.size();
	}

	@Override
	public Iterator<Val> iterator() {
		return mValues.iterator();
	}
}
