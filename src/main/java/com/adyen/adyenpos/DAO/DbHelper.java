/*
 * Creates and upgrades the library's SQLite schema through Android's SQLiteOpenHelper, shared as
 * one instance. The framework calls onCreate when the database file has no schema yet, which
 * builds every table from the current create queries. It calls onUpgrade when the stored version
 * is below the one passed to the constructor. onUpgrade then applies each schema step after the
 * stored version in order, so a database on any older version ends up on the current version.
 */
package com.adyen.adyenpos.DAO;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.adyen.adyenpos.DAO.util.AlterTableQueries;
import com.adyen.adyenpos.DAO.util.CreateTableQueries;
import com.adyen.adyenpos.DAO.util.DropTableQueries;
import com.adyen.adyenpos.DAO.util.TableNames;

public class DbHelper extends SQLiteOpenHelper {

	private static final String logTag = "adyen-lib-" + DbHelper.class.getSimpleName();
	private static DbHelper instance;

	private DbHelper(Context context) {
		// File name database, schema version 11. Raising the version makes the framework call
		// onUpgrade with the old number, so each increase needs a matching case at the end of the
		// switch. Lowering it makes the open fail, because onDowngrade is not overridden and the
		// framework default throws.
		super(context, "database", null, 11);
	}

	public static DbHelper getInstance(Context context) {
		if (instance == null) {
			// The application context is cached instead of whichever Activity or Service first
			// called, so the long-lived helper does not keep that component alive.
			instance = new DbHelper(context.getApplicationContext());
		}

		return instance;
	}

	/**
	 * The framework runs this inside a transaction together with setting the version. If any
	 * execSQL throws, both are rolled back and the next open tries again. The create queries are
	 * the same ones the upgrade cases use, so changing one affects fresh installs and any upgrade
	 * that passes through the case creating that table.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		Log.i(logTag, "create database tables started");

		Log.i(logTag, "create table " + TableNames.KEY_DATABASE_TABLE_BATCH.getTableName() + " started");
		db.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_BATCH.getQuery());
		Log.i(logTag, "create table " + TableNames.KEY_DATABASE_TABLE_BATCH.getTableName() + " completed");

		Log.i(logTag, "create table " + TableNames.KEY_DATABASE_TABLE_TRANSACTION.getTableName() + " started");
		db.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_TRANSACTION.getQuery());
		Log.i(logTag, "create table " + TableNames.KEY_DATABASE_TABLE_TRANSACTION.getTableName() + " completed");

		Log.i(logTag, "create table " + TableNames.KEY_DATABASE_TABLE_DEVICE_UPDATE.getTableName() + " started");
		db.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_DEVICE_UPDATE.getQuery());
		Log.i(logTag, "create table " + TableNames.KEY_DATABASE_TABLE_DEVICE_UPDATE.getTableName() + " completed");

		Log.i(logTag, "create table " + TableNames.KEY_DATABASE_TABLE_DEVICE_CONFIG.getTableName() + " started");
		db.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_DEVICE_CONFIG.getQuery());
		Log.i(logTag, "create table " + TableNames.KEY_DATABASE_TABLE_DEVICE_CONFIG.getTableName() + " completed");

		Log.i(logTag, "create table " + TableNames.KEY_DATABASE_TABLE_DEVICE_VERSIONS.getTableName() + " started");
		db.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_DEVICE_VERSIONS.getQuery());
		Log.i(logTag, "create table " + TableNames.KEY_DATABASE_TABLE_DEVICE_VERSIONS.getTableName() + " completed");

		Log.i(logTag, "create table " + TableNames.KEY_DATABASE_TABLE_PAYMENT.getTableName() + " started");
		db.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_PAYMENT.getQuery());
		Log.i(logTag, "create table " + TableNames.KEY_DATABASE_TABLE_PAYMENT.getTableName() + " completed");

		Log.i(logTag, "create table " + TableNames.KEY_DATABASE_TABLE_KNOWNDEVICES.getTableName() + " started");
		db.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_KNOWNDEVICES.getQuery());
		Log.i(logTag, "create table " + TableNames.KEY_DATABASE_TABLE_KNOWNDEVICES.getTableName() + " completed");

		Log.i(logTag, "create table " + TableNames.KEY_DATABASE_TABLE_RECEIPT.getTableName() + " started");
		db.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_RECEIPT.getQuery());
		Log.i(logTag, "create table " + TableNames.KEY_DATABASE_TABLE_RECEIPT.getTableName() + " completed");

		Log.i(logTag, "create table " + TableNames.KEY_DATABASE_TABLE_REFUND.getTableName() + " started");
		db.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_REFUND.getQuery());
		Log.i(logTag, "create table " + TableNames.KEY_DATABASE_TABLE_REFUND.getTableName() + " completed");

        Log.i(logTag, "create table " + TableNames.KEY_DATABASE_TABLE_LOG.getTableName() + " started");
        db.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_LOG.getQuery());
        Log.i(logTag, "create table " + TableNames.KEY_DATABASE_TABLE_LOG.getTableName() + " completed");

        Log.i(logTag, "create table " + TableNames.KEY_DATABASE_TABLE_STAFF_MANAGEMENT.getTableName() + " started");
		db.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_STAFF_MANAGEMENT.getQuery());
        Log.i(logTag, "create table " + TableNames.KEY_DATABASE_TABLE_STAFF_MANAGEMENT.getTableName() + " completed");

		Log.i(logTag, "create database tables completed");
	}

	/**
	 * oldVersion is at least 1 here, because a version of 0 goes to onCreate instead. Example: a
	 * stored version of 8 jumps to case 9 and then falls through cases 10 and 11; a stored version
	 * of 11 never calls this method.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Each step falls through so that all later upgrades are applied too
		switch (oldVersion + 1) {
		
			// Reached only from version 1; the receipt table created here is dropped and recreated
			// right away by case 3.
			case 2 :
				Log.i(logTag, "creating table " + TableNames.KEY_DATABASE_TABLE_RECEIPT.getTableName() + " started");
				db.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_RECEIPT.getQuery());
				Log.i(logTag, "creating table " + TableNames.KEY_DATABASE_TABLE_RECEIPT.getTableName() + " completed");

            // Dropping receipt discards its rows, so a version 2 database loses the receipts it
            // held before the upgrade.
            case 3 :
				Log.i(logTag, "dropping table " + TableNames.KEY_DATABASE_TABLE_RECEIPT.getTableName() + " started");
				db.execSQL(DropTableQueries.DATABASE_DROP_TABLE_RECEIPT.getQuery());
				Log.i(logTag, "dropping table " + TableNames.KEY_DATABASE_TABLE_RECEIPT.getTableName() + " completed");

				Log.i(logTag, "creating table " + TableNames.KEY_DATABASE_TABLE_RECEIPT.getTableName() + " started");
				db.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_RECEIPT.getQuery());
				Log.i(logTag, "creating table " + TableNames.KEY_DATABASE_TABLE_RECEIPT.getTableName() + " completed");

            // Drops and recreates the device config table, losing its rows, and adds the device
            // versions table after altering batch and transaction.
            case 4 :
                Log.i(logTag, "altering table " + TableNames.KEY_DATABASE_TABLE_BATCH.getTableName() + " started");
                db.execSQL(AlterTableQueries.DATABASE_ALTER_TABLE_BATCH.getQuery());
                Log.i(logTag, "altering table " + TableNames.KEY_DATABASE_TABLE_BATCH.getTableName() + " completed");

                Log.i(logTag, "altering table " + TableNames.KEY_DATABASE_TABLE_TRANSACTION.getTableName() + " started");
                db.execSQL(AlterTableQueries.DATABASE_ALTER_TABLE_TRANSACTION.getQuery());
                Log.i(logTag, "altering table " + TableNames.KEY_DATABASE_TABLE_TRANSACTION.getTableName() + " completed");

				Log.i(logTag, "dropping table " + TableNames.KEY_DATABASE_TABLE_DEVICE_CONFIG.getTableName() + " started");
				db.execSQL(DropTableQueries.DATABASE_DROP_TABLE_DEVICE_CONFIG.getQuery());
                Log.i(logTag, "dropping table " + TableNames.KEY_DATABASE_TABLE_DEVICE_CONFIG.getTableName() + " completed");

				Log.i(logTag, "creating table " + TableNames.KEY_DATABASE_TABLE_DEVICE_CONFIG.getTableName() + " started");
				db.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_DEVICE_CONFIG.getQuery());
                Log.i(logTag, "creating table " + TableNames.KEY_DATABASE_TABLE_DEVICE_CONFIG.getTableName() + " completed");

                Log.i(logTag, "creating table " + TableNames.KEY_DATABASE_TABLE_DEVICE_VERSIONS.getTableName() + " started");
                db.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_DEVICE_VERSIONS.getQuery());
                Log.i(logTag, "creating table " + TableNames.KEY_DATABASE_TABLE_DEVICE_VERSIONS.getTableName() + " completed");


            // The refund table first appears here, built from the current create query;
            // knowndevices and payment gain columns and payment gets an index. An ALTER that adds
            // a column that already exists throws and aborts the whole upgrade, which is why cases
            // 9 and 11 guard their ALTERs by oldVersion.
            case 5:
                Log.i(logTag, "creating table " + TableNames.KEY_DATABASE_TABLE_REFUND.getTableName() + " started");
                db.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_REFUND.getQuery());
                Log.i(logTag, "creating table " + TableNames.KEY_DATABASE_TABLE_REFUND.getTableName() + " completed");

                Log.i(logTag, "altering table " + TableNames.KEY_DATABASE_TABLE_KNOWNDEVICES.getTableName() + " started");
                db.execSQL(AlterTableQueries.DATABASE_ALTER_TABLE_KNOWNDEVICES_ADD_DEVICEAPIVERSION.getQuery());
                db.execSQL(AlterTableQueries.DATABASE_ALTER_TABLE_KNOWNDEVICES_ADD_DEVICETYPEEXTRA.getQuery());
                db.execSQL(AlterTableQueries.DATABASE_ALTER_TABLE_KNOWNDEVICES_ADD_DEVICESTATUS.getQuery());
                Log.i(logTag, "altering table " + TableNames.KEY_DATABASE_TABLE_KNOWNDEVICES.getTableName() + " completed");

                Log.i(logTag, "altering table " + TableNames.KEY_DATABASE_TABLE_PAYMENT.getTableName() + " started");
                db.execSQL(AlterTableQueries.DATABASE_ALTER_TABLE_PAYMENT_CREATE_INDEX.getQuery());
                db.execSQL(AlterTableQueries.DATABASE_ALTER_TABLE_PAYMENT_ADD_KEY_TID.getQuery());
                db.execSQL(AlterTableQueries.DATABASE_ALTER_TABLE_PAYMENT_ADD_CARD_TYPE.getQuery());
                db.execSQL(AlterTableQueries.DATABASE_ALTER_TABLE_PAYMENT_ADD_PROCESSING_STATE.getQuery());
                Log.i(logTag, "altering table " + TableNames.KEY_DATABASE_TABLE_PAYMENT.getTableName() + " completed");
            // Runs for stored versions 5 and below, after case 5 has added its knowndevices
            // columns.
            case 6:
                Log.i(logTag, "altering table " + TableNames.KEY_DATABASE_TABLE_KNOWNDEVICES.getTableName() + " started");
                db.execSQL(AlterTableQueries.DATABASE_ALTER_TABLE_KNOWNDEVICES_UPDATE_DEVICESTATUS.getQuery());
                Log.i(logTag, "altering table " + TableNames.KEY_DATABASE_TABLE_KNOWNDEVICES.getTableName() + " completed");
            // Creates the log table for stored versions 6 and below; onCreate builds it for new
            // installs.
            case 7:
                Log.i(logTag, "creating table " + TableNames.KEY_DATABASE_TABLE_LOG.getTableName() + " started");
                db.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_LOG.getQuery());
                Log.i(logTag, "creating table " + TableNames.KEY_DATABASE_TABLE_LOG.getTableName() + " completed");
            // Adds a column to knowndevices for stored versions 7 and below.
            case 8:
                Log.i(logTag, "altering table " + TableNames.KEY_DATABASE_TABLE_KNOWNDEVICES.getTableName() + " started");
                db.execSQL(AlterTableQueries.DATABASE_ALTER_TABLE_KNOWNDEVICES_ADD_DEVICEOSVERSION.getQuery());
                Log.i(logTag, "altering table " + TableNames.KEY_DATABASE_TABLE_KNOWNDEVICES.getTableName() + " completed");
            // Example: stored version 4 enters at case 5, creates refund from the current query
            // and skips this ALTER; stored version 6 enters at case 7 and runs it.
            case 9:
                Log.i(logTag, "altering table " + TableNames.KEY_DATABASE_TABLE_REFUND.getTableName() + " started");
                // Versions 4 and lower got the refund table from the current create query in case 5
                if (oldVersion >= 5) {
                    db.execSQL(AlterTableQueries.DATABASE_ALTER_TABLE_REFUND_ADD_REFUND_STATUS.getQuery());
                }
                Log.i(logTag, "altering table " + TableNames.KEY_DATABASE_TABLE_REFUND.getTableName() + " completed");
            // Creates the staff management table for stored versions 9 and below.
            case 10:
                Log.i(logTag, "create table " + TableNames.KEY_DATABASE_TABLE_STAFF_MANAGEMENT.getTableName() + " started");
                db.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_STAFF_MANAGEMENT.getQuery());
                Log.i(logTag, "create table " + TableNames.KEY_DATABASE_TABLE_STAFF_MANAGEMENT.getTableName() + " completed");
            // Example: stored version 2 recreates receipt in case 3 and skips this ALTER; stored
            // version 3 enters at case 4 and adds the column here. New steps go after this case so
            // every older version still reaches them.
            case 11:
                Log.i(logTag, "altering table " + TableNames.KEY_DATABASE_TABLE_RECEIPT.getTableName() + " started");
                // Versions 2 and lower got the receipt table from the current create query in case 3
                if (oldVersion >= 3) {
                    db.execSQL(AlterTableQueries.DATABASE_ALTER_TABLE_RECEIPT_ADD_RECEIPT_LINE_KEY.getQuery());
                }
                Log.i(logTag, "altering table " + TableNames.KEY_DATABASE_TABLE_RECEIPT.getTableName() + " completed");
		}
	}
}
