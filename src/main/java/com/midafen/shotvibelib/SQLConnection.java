/*
 * Platform SQL connection: scripts, plain or parameterized updates, queries that return an
 * SQLCursor, and transaction control through begin, successful and end calls.
 */
package com.midafen.shotvibelib;

public interface SQLConnection {
	void executeSQLScript(String script) throws SQLException;
	void update(String sql) throws SQLException;
	SQLCursor query(String sql) throws SQLException;
	void update(String sql, SQLValues values) throws SQLException;
	SQLCursor query(String sql, SQLValues values) throws SQLException;

	void beginTransaction();
	void endTransaction();
	void setTransactionSuccesful();

	int changes();
}
