/*
 * Adapts an Android SQLiteDatabase to the library's SQLConnection interface. Library value lists
 * are converted element by element into the argument arrays the Android calls take, strings for
 * queries and boxed objects for updates. Query results are wrapped in AndroidSQLCursor, and script
 * files are read from the app's assets and run one statement at a time. Transactions pass straight
 * through, so callers keep the SQLiteDatabase order: begin, mark successful, then end.
 */
package com.midafen.midafen;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.midafen.shotvibelib.SQLConnection;
import com.midafen.shotvibelib.SQLCursor;
import com.midafen.shotvibelib.SQLException;
import com.midafen.shotvibelib.SQLValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AndroidSQLConnection implements SQLConnection {
    private Context mContext;
    private SQLiteDatabase mDb;

    /**
     * Both arguments are required; the context is used only to open asset files in
     * executeSQLScript.
     */
    public AndroidSQLConnection(Context context, SQLiteDatabase db) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }

        if (db == null) {
            throw new IllegalArgumentException("db cannot be null");
        }

        mContext = context;
        mDb = db;
    }

    @Override
    public void beginTransaction() {
        mDb.beginTransaction();
    }

    @Override
    public void setTransactionSuccesful() {
        mDb.setTransactionSuccessful();
    }

    @Override
    public void endTransaction() {
        // Per SQLiteDatabase, ending without a prior setTransactionSuccesful call rolls the
        // transaction back.
        mDb.endTransaction();
    }

    @Override
    public SQLCursor query(String query) throws SQLException {
        return query(query, SQLValues.create());
    }

    /**
     * rawQuery takes only String arguments, so each value is rendered as text; an INT 42 becomes
     * "42" and a DOUBLE 1.5 becomes "1.5". A type outside the five handled ones throws
     * IllegalStateException.
     */
    private static String SQLValToString(SQLValues.Val val) {
        String s;

        switch (val.getType()) {
            case NULL:
                s = "NULL";
                break;
            case INT:
                s = Integer.toString(val.getIntValue());
                break;
            case LONG:
                s = Long.toString(val.getLongValue());
                break;
            case DOUBLE:
                s = Double.toString(val.getDoubleValue());
                break;
            case STRING:
                s = val.getStringValue();
                break;
            default:
                throw new IllegalStateException("Unknown SQLValue: " + val);
        }

        return s;
    }

    /**
     * execSQL takes Object arguments, so values keep a numeric type: INT is widened to Long, and
     * NULL becomes a Java null that binds as SQL NULL.
     */
    private static Object SQLValToObject(SQLValues.Val val) {
        Object o;

        switch (val.getType()) {
            case NULL:
                o = null;
                break;
            case INT:
                o = new Long(val.getIntValue());
                break;
            case LONG:
                o = new Long(val.getLongValue());
                break;
            case DOUBLE:
                o = new Double(val.getDoubleValue());
                break;
            case STRING:
                o = val.getStringValue();
                break;
            default:
                throw new IllegalStateException("Unknown SQLValue: " + val);
        }

        return o;
    }

    @Override
    public SQLCursor query(String query, SQLValues sqlValues) throws SQLException {
        String[] selectionArgs = new String[sqlValues.size()];

        // Values are taken in iteration order, so the i-th value binds to the i-th ? placeholder.
        int i = 0;
        for (SQLValues.Val val : sqlValues) {
            selectionArgs[i] = SQLValToString(val);

            ++i;
        }

        Cursor c = mDb.rawQuery(query, selectionArgs);

        // The returned wrapper owns the Android cursor, and the caller must close it.
        return new AndroidSQLCursor(c);
    }

    @Override
    public void update(String query) throws SQLException {
        mDb.execSQL(query);
    }

    @Override
    public void update(String query, SQLValues sqlValues) throws SQLException {
        Object[] bindArgs = new Object[sqlValues.size()];

        int i = 0;
        for (SQLValues.Val val : sqlValues) {
            bindArgs[i] = SQLValToObject(val);

            ++i;
        }

        mDb.execSQL(query, bindArgs);
    }

    @Override
    public int changes() {
        // SQLite's changes() reports the rows modified by the most recent INSERT, UPDATE or DELETE
        // on this connection. The cursor is closed in finally even when reading fails.
        Cursor c = mDb.rawQuery("SELECT changes()", new String[0]);
        try {
            c.moveToFirst();

            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    @Override
    public void executeSQLScript(String filename) throws SQLException {
        // The whole asset is read into memory in 1024-byte chunks before any SQL runs; a read
        // failure is rethrown as SQLException and nothing is executed.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        byte[] buf = new byte[1024];
        int len;
        AssetManager assets = mContext.getAssets();
        try {
            InputStream inputStream = assets.open(filename);
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            outputStream.close();
            inputStream.close();

        } catch (IOException e) {
            throw new SQLException(e);
        }

/*
 TODO
 This code currently does not properly handle quoted strings.
 For example, a ; in the middle of a quoted string will break what should be
 a single SQL statement into two half statements
*/

        String[] createScript = outputStream.toString().split(";");

        // Each piece is trimmed, empty pieces are skipped, and the ; removed by split is added
        // back. For "CREATE A; CREATE B;\n" the pieces are "CREATE A", " CREATE B" and "\n",
        // giving two statements.
        for (int i = 0; i < createScript.length; i++) {
            String sqlStatement = createScript[i].trim();
            if (sqlStatement.length() > 0) {
                mDb.execSQL(sqlStatement + ";");
            }
        }
    }
}
