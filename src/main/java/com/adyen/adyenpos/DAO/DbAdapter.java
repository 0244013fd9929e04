/*
 * Wraps one SQLite database behind a lazily built singleton and passes queries, inserts, replaces,
 * updates, deletes and raw SQL straight through to Android's SQLiteDatabase. getInstance builds
 * the adapter and the shared DbHelper from the registered library's context, then runs the
 * maintenance queries for the payment, receipt and refund tables before handing it out. Each data
 * method asks the helper for the writable database again instead of keeping a handle, and callers
 * must pass returned cursors to closeCursor.
 */
package com.adyen.adyenpos.DAO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.adyen.adyenpos.DAO.util.CleanTableQueries;
import com.adyen.adyenpos.DAO.util.DatabaseOperationsEnum;
import com.adyen.adyenpos.DAO.util.TableNames;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogDiagnose;

import java.util.Locale;

public class DbAdapter {

	private static final String logTag = "adyen-lib-" + DbAdapter.class.getSimpleName();
	/**
	 * Rebuilt whenever it or dbHelper is null, so a failed registration is retried on the next
	 * getInstance call.
	 */
	private static DbAdapter instance;

    private static DbHelper dbHelper;

	/**
	 * Only the READ enum value opens the readable database; null or any other string opens the
	 * writable one. The opened handle is discarded here and only makes sure the helper has a
	 * database open.
	 */
	public static DbAdapter getInstance(String operation) {
		if(instance == null || dbHelper == null) {
			instance = new DbAdapter();
			try {
				Context context = LibraryReal.getLib().getContext();
				// dbHelper must be set before maintainTables, because execSql reaches the database
				// through this static field; if getContext throws, dbHelper stays null and the
				// open calls below log a NullPointerException and return null.
				dbHelper = DbHelper.getInstance(context);
				instance.maintainTables(context);
			} catch (NotYetRegisteredException e) {
				LogDiagnose.logError(logTag,"Library should be registered", e, false);
			}

		}
		
		if(DatabaseOperationsEnum.READ.getValue().equals(operation)){
			instance.openReadableDatabase();
		} else {
			instance.openWritableDatabase();
		}
		
		return instance;
	}

	private DbAdapter() {
		
	}

    /**
     * Reads also use the writable handle; if opening failed, database is null and the call throws
     * NullPointerException to the caller.
     */
    public Cursor queryDistinct(boolean distinct, String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having,
                        String orderBy, String limit) {
        SQLiteDatabase database = openWritableDatabase();
        return database.query(distinct, table, columns, selection, selectionArgs, groupBy,  having, orderBy, limit );
    }

	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
            String orderBy) {
		SQLiteDatabase database = openWritableDatabase();
		return database.query(table, columns, selection, selectionArgs, groupBy,
				having, orderBy);
	}

	/**
	 * replaceOrThrow deletes any row that conflicts on a unique key, inserts values and returns
	 * the new row ID; failures surface as SQLException rather than -1.
	 */
	public long replaceRow(String table, String nullColumnHack,
							ContentValues values) {
		SQLiteDatabase database = openWritableDatabase();
		return database.replaceOrThrow(table, nullColumnHack, values);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		SQLiteDatabase database = openWritableDatabase();
		return database.rawQuery(sql, selectionArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		SQLiteDatabase database = openWritableDatabase();
		return database.delete(table, whereClause, whereArgs);
	}

	public int update(String table, ContentValues values, String whereClause,
                       String[] whereArgs) {
		SQLiteDatabase database = openWritableDatabase();
		return database.update(table, values, whereClause, whereArgs);
	}

	/**
	 * Unlike the other methods, any failure here, including a null database, is logged and
	 * swallowed, so callers cannot tell whether the statement ran.
	 */
	public void execSql(String sql) {
		try{
			openWritableDatabase().execSQL(sql);
		}
		catch(Exception e){
			Log.e(logTag, "", e);
		}
	}

	public long insertRow(String table, String nullColumnHack, ContentValues values) {
		SQLiteDatabase database = openWritableDatabase();
		return database.insertOrThrow(table, nullColumnHack, values);
	}

	/**
	 * Once the database is open, SQLiteOpenHelper returns its cached connection, so repeated calls
	 * reuse it. Returns null after logging when the helper is missing or opening fails.
	 */
	private synchronized SQLiteDatabase openWritableDatabase() {
		SQLiteDatabase writableDatabase = null;
		try {
			writableDatabase = dbHelper.getWritableDatabase();
		} catch (Exception e) {
			LogDiagnose.logError(logTag,"", e, false);
		}
		return writableDatabase;
	}

	private synchronized SQLiteDatabase openReadableDatabase() {
		SQLiteDatabase readableDatabase = null;
		try {
			readableDatabase = dbHelper.getReadableDatabase();
		} catch (Exception e) {
			LogDiagnose.logError(logTag,"", e, false);
		}
		
		return readableDatabase;
	}

	public void release(){

	}

	/**
	 * Does nothing for null or already closed cursors; close errors are logged, not thrown.
	 */
	public void closeCursor(Cursor cursor) {
		try{
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
            }
		}
		catch(Exception e){
			LogDiagnose.logError(logTag,"", e, false);
		}
	}

	/**
	 * The payment query is a format string filled with the int stored under maxtransactions in the
	 * private preferences file of that name, or 500 when absent. Each statement goes through
	 * execSql, so a failing step is logged and the next one still runs.
	 */
	public void maintainTables(Context context) {

		Log.i(logTag, "maintain table " + TableNames.KEY_DATABASE_TABLE_PAYMENT.getTableName() + " started");
		execSql(String.format(Locale.getDefault(), CleanTableQueries.DATABASE_MAINTAIN_TABLE_PAYMENT.getQuery(),
                context.getSharedPreferences("maxtransactions", Context.MODE_PRIVATE).getInt("maxtransactions",500)));
		Log.i(logTag, "maintain table " + TableNames.KEY_DATABASE_TABLE_PAYMENT.getTableName() + " completed");

		Log.i(logTag, "maintain table " + TableNames.KEY_DATABASE_TABLE_RECEIPT.getTableName() + " started");
		execSql(CleanTableQueries.DATABASE_MAINTAIN_TABLE_RECEIPT.getQuery());
		Log.i(logTag, "maintain table " + TableNames.KEY_DATABASE_TABLE_RECEIPT.getTableName() + " completed");
		
		Log.i(logTag, "maintain table " + TableNames.KEY_DATABASE_TABLE_REFUND.getTableName() + " started");
		execSql(CleanTableQueries.DATABASE_MAINTAIN_TABLE_REFUND.getQuery());
		Log.i(logTag, "maintain table " + TableNames.KEY_DATABASE_TABLE_REFUND.getTableName() + " completed");

		release();
	}
}
