/*
 * Wraps an Android Cursor behind the library's SQLCursor interface, passing each call straight
 * through except string reads, which reject SQL NULL.
 */
package com.midafen.midafen;

import android.database.Cursor;

import com.midafen.shotvibelib.SQLCursor;
import com.midafen.shotvibelib.SQLException;

public class AndroidSQLCursor implements SQLCursor {
    private Cursor mCursor;

    public AndroidSQLCursor(Cursor c) {
        mCursor = c;
    }

    @Override
    public boolean moveToNext() {
        return mCursor.moveToNext();
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        return mCursor.getInt(columnIndex);
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        return mCursor.getLong(columnIndex);
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        return mCursor.getDouble(columnIndex);
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        // Cursor.getString returns null for a NULL column, which is turned into SQLException here,
        // so callers expecting NULLs check isNull first.
        String result = mCursor.getString(columnIndex);
        if (result == null) {
            throw new SQLException();
        } else {
            return result;
        }
    }

    @Override
    public boolean isNull(int columnIndex) throws SQLException {
        return mCursor.isNull(columnIndex);
    }

    @Override
    public void close() {
        // Whoever holds this wrapper owns the underlying cursor and must call close when done.
        mCursor.close();
    }
}
