/*
 * Row cursor returned by SQLConnection.query. The typical pattern reads columns by index inside a
 * while (moveToNext()) loop and then calls close once the rows are done.
 */
package com.midafen.shotvibelib;

public interface SQLCursor {
	int getInt(int index) throws SQLException;
	long getLong(int index) throws SQLException;
	double getDouble(int index) throws SQLException;
	String getString(int index) throws SQLException;
	boolean isNull(int index) throws SQLException;

	/**
	 * Advances the cursor to the next row, or to the first row if the cursor
	 * is currently before the first row.
	 *
	 * @return true if the cursor is now positioned on a row, or false if it is
	 * at the end
	 */
	boolean moveToNext();

	void close();
}
