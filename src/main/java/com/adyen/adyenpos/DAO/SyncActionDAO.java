/*
 * Stores and reads back the device's sync data in a local database through DbAdapter. The data
 * covers transactions and batches with their processor sync data, terminal update payloads,
 * generic config segments and payment device application versions. Each write builds a
 * ContentValues row, hands it to the write adapter's replaceRow and then calls release. Each list
 * read walks a cursor from its first row, copies every row into a model object and closes the
 * cursor before returning. Two shared static date formats parse the stored creation timestamps
 * under one lock, trying a T-and-Z form first and then a space-separated form. Storing a batch
 * first deletes that batch's transactions, and several getters return null rather than an empty
 * result when nothing matches.
 */
package com.adyen.adyenpos.DAO;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.adyen.adyenpos.DAO.util.ColumnNames;
import com.adyen.adyenpos.DAO.util.DatabaseOperationsEnum;
import com.adyen.adyenpos.DAO.util.TableNames;
import com.adyen.library.ApplicationVersionPaymentDevice;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.posregistersync.BatchSync;
import com.adyen.services.posregistersync.ExistingGenericConfigItem;
import com.adyen.services.posregistersync.GenericConfigData;
import com.adyen.services.posregistersync.SyncItem;
import com.adyen.services.posregistersync.TerminalUpdateItem;
import com.adyen.services.posregistersync.TransactionItem;
import com.adyen.util.Text;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds no instance fields. The only shared mutable state is the pair of static date formats, and
 * every parse touches them while holding the utcDateFormat lock.
 */
public class SyncActionDAO {
    private static final String logTag = "adyen-lib-" + SyncActionDAO.class.getSimpleName();

    /**
     * Created lazily by getInstance and never reset after that, so all callers share one object.
     */
    private static SyncActionDAO instance;
    /**
     * The trailing Z is a quoted literal, so it is matched as text and carries no zone. The UTC
     * zone comes only from the setTimeZone call made before each parse. SimpleDateFormat keeps
     * mutable state, which is why every use sits inside synchronized (utcDateFormat).
     */
    private static final SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
    /**
     * Fallback for created values that have a space instead of T and no trailing Z. Despite its
     * name it is also switched to UTC before use. It is only ever used while the utcDateFormat
     * lock is held.
     */
    private static final SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * Protected rather than private, so code outside the package that is not a subclass must go
     * through getInstance.
     */
    protected SyncActionDAO() {};

    /**
     * Synchronized so that two threads racing on the first call cannot each create their own
     * instance.
     */
    public static synchronized SyncActionDAO getInstance() {
        if (instance == null) {
            instance = new SyncActionDAO();
        }
        return instance;
    }

    //TRANSACTIONS
    public void insertTransaction(final String terminalId, final String transactionId, final String batchId,
                                  final String transactionData) {

        // Stores one transaction row keyed by terminal, batch and transaction id, with the data
        // string placed as is in the transaction data column. Any SQLException from the write is
        // logged and swallowed, so the caller gets no exception when the store fails.
        ContentValues values = new ContentValues();
        values.put(ColumnNames.KEY_TERMINAL_ID.getName(), terminalId);
        values.put(ColumnNames.KEY_BATCH_ID.getName(), batchId);
        values.put(ColumnNames.KEY_TRANSACTION_ID.getName(), transactionId);
        values.put(ColumnNames.KEY_TRANSACTION_DATA.getName(), transactionData);
        try {
            DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).replaceRow(
                    TableNames.KEY_DATABASE_TABLE_TRANSACTION.getName(), null, values);
            // release sits inside the try, so it runs only after replaceRow has returned without
            // throwing.
            DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).release();
            Log.i(logTag, "transaction inserted into the database");
        } catch (SQLException e) {
            LogDiagnose.logError(logTag, "store transaction failed: ", e, false);
        }
    }

    /**
     * Removes every transaction row of one batch on one terminal. Note the parameter order: batch
     * id first, then terminal id, which matches the placeholder order in the where clause below.
     * SQLException is not caught here, so a failed delete reaches the caller, and insertBatch is
     * one such caller.
     */
    public void deleteTransactionsByBatch(final String batchId, final String terminalId) {
        DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).delete(
                TableNames.KEY_DATABASE_TABLE_TRANSACTION.getName(),
                ColumnNames.KEY_BATCH_ID.getName() + " = ? and " + ColumnNames.KEY_TERMINAL_ID.getName() + " = ?",
                new String[]{batchId, terminalId });
        DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).release();
    }

    /**
     * The three arguments bind to the batch, terminal and transaction placeholders in that same
     * order. As in deleteTransactionsByBatch, SQLException is not caught.
     */
    public void deleteTransaction(final String batchId, final String terminalId, final String transactionId) {
        DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).delete(
                TableNames.KEY_DATABASE_TABLE_TRANSACTION.getName(),
                ColumnNames.KEY_BATCH_ID.getName() + " = ? and " + ColumnNames.KEY_TERMINAL_ID.getName() + " = ? and "
                + ColumnNames.KEY_TRANSACTION_ID.getName() + " = ?",
                new String[]{batchId, terminalId, transactionId});
        DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).release();
    }

    /**
     * The id argument is matched against the terminal id column, not the PID column that
     * getTerminalUpdate exposes as the item id. Failures are logged and swallowed.
     */
    public void deleteTerminalUpdate(final String id) {
        try {
            DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).delete(
                    TableNames.KEY_DATABASE_TABLE_DEVICE_UPDATE.getName(),
                    ColumnNames.KEY_TERMINAL_ID.getName() + "=?", new String[]{id});
            DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).release();
            Log.i(logTag, "delete terminal update completed");
        } catch (SQLException e) {
            LogDiagnose.logError(logTag, "delete terminal update failed: ", e, false);
        }
    }

    /**
     * Returns every stored transaction as a TransactionItem, with the terminal id column passed as
     * the ordering argument. The result is a new list, empty and never null when the table has no
     * rows.
     */
    public List<TransactionItem> getTransactions() {
        List<TransactionItem> tuitems = new ArrayList<TransactionItem>();
        // The distinct flag collapses rows that agree in all five selected columns, created
        // included. Two identical stores of one transaction with the same timestamp therefore come
        // back as a single item.
        Cursor cursor = DbAdapter.getInstance(DatabaseOperationsEnum.READ.getValue()).queryDistinct(true,
                TableNames.KEY_DATABASE_TABLE_TRANSACTION.getName(),
                new String[]{
                        ColumnNames.KEY_TERMINAL_ID.getName(),
                        ColumnNames.KEY_BATCH_ID.getName(),
                        ColumnNames.KEY_TRANSACTION_ID.getName(),
                        ColumnNames.KEY_TRANSACTION_DATA.getName(),
                        ColumnNames.KEY_CREATED.getName(),},
                null, null, null, null, ColumnNames.KEY_TERMINAL_ID.getName(), null);
        // On an empty cursor moveToFirst returns false and the loop is skipped. Otherwise the
        // do-while reads the first row before it advances.
        if (cursor.moveToFirst()) {
            do {
                TransactionItem tuitem = new TransactionItem();
                tuitem.setTerminalId(cursor.getString(cursor.getColumnIndexOrThrow(
                        ColumnNames.KEY_TERMINAL_ID.getName())));
                tuitem.setBatchId(cursor.getString(cursor.getColumnIndexOrThrow(ColumnNames.KEY_BATCH_ID.getName())));
                tuitem.setTransactionId(cursor.getString(cursor.getColumnIndexOrThrow(
                        ColumnNames.KEY_TRANSACTION_ID.getName())));
                // The transaction data is kept as text and turned back into bytes with the
                // platform default charset.
                tuitem.setTransactionData(cursor.getString(cursor.getColumnIndexOrThrow(
                        ColumnNames.KEY_TRANSACTION_DATA.getName())).getBytes());
                tuitems.add(tuitem);
            } while (cursor.moveToNext());
        }
        // The cursor is closed only after every row has been copied into plain objects, so the
        // returned list holds no database resources.
        DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).closeCursor(cursor);
        return tuitems;
    }

    /**
     * Uses the same mapping as getTransactions, limited to one terminal and batch. terminalId
     * binds to the first placeholder and batchId to the second.
     */
    public List<TransactionItem> getTransactionsForBatch(final String terminalId, final String batchId) {
        List<TransactionItem> tuitems = new ArrayList<TransactionItem>();
        Cursor cursor = DbAdapter.getInstance(DatabaseOperationsEnum.READ.getValue()).queryDistinct(true,
                TableNames.KEY_DATABASE_TABLE_TRANSACTION.getName(),
                new String[]{
                        ColumnNames.KEY_TERMINAL_ID.getName(),
                        ColumnNames.KEY_BATCH_ID.getName(),
                        ColumnNames.KEY_TRANSACTION_ID.getName(),
                        ColumnNames.KEY_TRANSACTION_DATA.getName(),
                        ColumnNames.KEY_CREATED.getName(),},
                ColumnNames.KEY_TERMINAL_ID.getName() + "= ? and " + ColumnNames.KEY_BATCH_ID.getName() + "= ?", new String[]{terminalId, batchId},
                null, null, ColumnNames.KEY_TERMINAL_ID.getName(), null);
        if (cursor.moveToFirst()) {
            do {
                TransactionItem tuitem = new TransactionItem();
                tuitem.setTerminalId(cursor.getString(cursor.getColumnIndexOrThrow(
                        ColumnNames.KEY_TERMINAL_ID.getName())));
                tuitem.setBatchId(cursor.getString(cursor.getColumnIndexOrThrow(ColumnNames.KEY_BATCH_ID.getName())));
                tuitem.setTransactionId(cursor.getString(cursor.getColumnIndexOrThrow(
                        ColumnNames.KEY_TRANSACTION_ID.getName())));
                tuitem.setTransactionData(cursor.getString(cursor.getColumnIndexOrThrow(
                        ColumnNames.KEY_TRANSACTION_DATA.getName())).getBytes());
                tuitems.add(tuitem);
            } while (cursor.moveToNext());
        }
        DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).closeCursor(cursor);
        return tuitems;
    }


    //BATCHES
    public void insertBatch(final String terminalId, final String batchId, final String syncToProcessorData) {
        // Before writing the batch row, this deletes every transaction already stored for the same
        // terminal and batch. The delete runs outside the try block: if it throws, the
        // SQLException reaches the caller and the batch row is never written. A failure in the
        // batch write itself is only logged.
        ContentValues values = new ContentValues();
        values.put(ColumnNames.KEY_TERMINAL_ID.getName(), terminalId);
        values.put(ColumnNames.KEY_BATCH_ID.getName(), batchId);
        values.put(ColumnNames.KEY_SYNC_TO_PROCESSOR_DATA.getName(), syncToProcessorData);

        //Delete all old transactions of that batch
        deleteTransactionsByBatch(batchId, terminalId);

        try {
            DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).replaceRow(
                    TableNames.KEY_DATABASE_TABLE_BATCH.getName(), null, values);
            DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).release();
            Log.i(logTag, "batch inserted into the database");
        } catch (SQLException e) {
            LogDiagnose.logError(logTag, "store batch failed: ", e, false);
        }
    }

    /**
     * Deletes only the batch row and leaves that batch's transaction rows in place. The batch id
     * is taken first, but the where clause binds terminal id first, and the array below follows
     * the where clause.
     */
    public void deleteBatch(final String batchId, final String terminalId) {
        DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).delete(
                TableNames.KEY_DATABASE_TABLE_BATCH.getName(),
                ColumnNames.KEY_TERMINAL_ID.getName() + " = ? and " + ColumnNames.KEY_BATCH_ID.getName() + " = ?",
                new String[]{terminalId, batchId});
        DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).release();
    }

    /**
     * Returns all stored batches, with terminal id as the ordering argument. The result is an
     * empty list, not null, when there are none.
     */
    public List<BatchSync> getBatches() {
        List<BatchSync> tuitems = new ArrayList<BatchSync>();
        Cursor cursor = DbAdapter.getInstance(DatabaseOperationsEnum.READ.getValue()).queryDistinct(true,
                TableNames.KEY_DATABASE_TABLE_BATCH.getName(),
                new String[]{
                        ColumnNames.KEY_TERMINAL_ID.getName(),
                        ColumnNames.KEY_BATCH_ID.getName(),
                        ColumnNames.KEY_SYNC_TO_PROCESSOR_DATA.getName(),
                        ColumnNames.KEY_CREATED.getName()},
                null, null, null, null, ColumnNames.KEY_TERMINAL_ID.getName(), null);
        if (cursor.moveToFirst()) {
            do {
                BatchSync tuitem = new BatchSync();
                tuitem.setTerminalId(cursor.getString(cursor.getColumnIndexOrThrow(
                        ColumnNames.KEY_TERMINAL_ID.getName())));
                tuitem.setBatchId(cursor.getString(cursor.getColumnIndexOrThrow(ColumnNames.KEY_BATCH_ID.getName())));
                tuitem.setSyncToProcessorData(cursor.getString(cursor.getColumnIndexOrThrow(
                        ColumnNames.KEY_SYNC_TO_PROCESSOR_DATA.getName())).getBytes());
                tuitems.add(tuitem);
            } while (cursor.moveToNext());
        }
        DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).closeCursor(cursor);
        return tuitems;
    }

    /**
     * Looks up one batch by terminal and batch id. The query is distinct over terminal, batch,
     * data and created, so two stored rows for the same ids that differ in data or timestamp come
     * back as two items. In that case, as with no match, the method returns null, and a caller
     * cannot tell a missing batch from an ambiguous one.
     */
    public BatchSync getBatch(final String terminalId, final String batchId) {
        List<BatchSync> tuitems = new ArrayList<BatchSync>();
        Cursor cursor = DbAdapter.getInstance(DatabaseOperationsEnum.READ.getValue()).queryDistinct(true,
                TableNames.KEY_DATABASE_TABLE_BATCH.getName(),
                new String[]{
                        ColumnNames.KEY_TERMINAL_ID.getName(),
                        ColumnNames.KEY_BATCH_ID.getName(),
                        ColumnNames.KEY_SYNC_TO_PROCESSOR_DATA.getName(),
                        ColumnNames.KEY_CREATED.getName()},
                ColumnNames.KEY_TERMINAL_ID.getName() + "= ? and " + ColumnNames.KEY_BATCH_ID.getName() + "= ?", new String[]{terminalId, batchId},
                null, null, ColumnNames.KEY_TERMINAL_ID.getName(), null);
        if (cursor.moveToFirst()) {
            do {
                BatchSync tuitem = new BatchSync();
                tuitem.setTerminalId(cursor.getString(cursor.getColumnIndexOrThrow(
                        ColumnNames.KEY_TERMINAL_ID.getName())));
                tuitem.setBatchId(cursor.getString(cursor.getColumnIndexOrThrow(ColumnNames.KEY_BATCH_ID.getName())));
                tuitem.setSyncToProcessorData(cursor.getString(cursor.getColumnIndexOrThrow(
                        ColumnNames.KEY_SYNC_TO_PROCESSOR_DATA.getName())).getBytes());
                tuitems.add(tuitem);
            } while (cursor.moveToNext());
        }
        DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).closeCursor(cursor);
        // For example, 0 rows give null, 1 row gives that BatchSync, and 2 rows give null.
        if (tuitems.size() > 1 || tuitems.size() == 0) {
            return null;
        } else {
            return tuitems.get(0);
        }
    }

    //ALL TRANSACTIONS AND BATCH SYNC ITEMS

    public List<SyncItem> getSyncItems() {
        // Converts the result of getAllSyncItems into the posregistersync SyncItem type, copying
        // terminal id, batch id and created. The transaction flag set by getAllSyncItems is not
        // copied, so these items do not record whether they came from a batch or a transaction.
        List<com.adyen.services.posregistersync.SyncItem> syncItems = new ArrayList<com.adyen.services.posregistersync.SyncItem>();
        for (com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncItem sItem : getAllSyncItems()) {
            SyncItem sitem = new SyncItem();
            sitem.setTerminalId(sItem.getTerminalId());
            sitem.setBatchId(sItem.getBatchId());
            sitem.setCreated(sItem.getCreated());
            syncItems.add(sitem);
        }
        return syncItems;
    }

    /**
     * Builds one list with all batch entries first and then all transaction entries, each marked
     * through setTransaction. The transaction query is distinct over terminal, batch and created
     * only, so transactions of one batch that share a created value collapse into one entry. For
     * example, three transaction rows for T1 and B1 with the same timestamp give one item, and a
     * fourth row with a different timestamp adds a second item.
     */
    public List<com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncItem> getAllSyncItems() {
        List<com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncItem> syncItems = new ArrayList<com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncItem>();
        Cursor cursorBatch = DbAdapter.getInstance(DatabaseOperationsEnum.READ.getValue()).queryDistinct(true,
                TableNames.KEY_DATABASE_TABLE_BATCH.getName(),
                new String[]{
                        ColumnNames.KEY_TERMINAL_ID.getName(),
                        ColumnNames.KEY_BATCH_ID.getName(),
                        ColumnNames.KEY_CREATED.getName()},
                null, null, null, null, ColumnNames.KEY_TERMINAL_ID.getName(), null);
        if (cursorBatch.moveToFirst()) {
            do {
                com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncItem syncItem = new com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncItem();
                syncItem.setTerminalId(cursorBatch.getString(cursorBatch.getColumnIndexOrThrow(
                        ColumnNames.KEY_TERMINAL_ID.getName())));
                syncItem.setBatchId(cursorBatch.getString(cursorBatch.getColumnIndexOrThrow(ColumnNames.KEY_BATCH_ID.getName())));
                // Both shared formats are reconfigured and used inside this lock, because they are
                // static and shared by every caller of the class.
                synchronized (utcDateFormat) {
                try {
                    utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    localDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // A ParseException here means the value is not in the T-and-Z form, so it is
                    // retried with the space-separated format. If both parses fail, created is
                    // left unset and the item is still added.
                    syncItem.setCreated(utcDateFormat.parse(cursorBatch.getString(cursorBatch.getColumnIndex(ColumnNames.KEY_CREATED.getName()))));
                } catch (ParseException e) {
                    Log.i(logTag, "Using backward compatibility for " + cursorBatch.getString(cursorBatch.getColumnIndex(ColumnNames.KEY_CREATED.getName())));
                    try {
                        syncItem.setCreated(localDateFormat.parse(cursorBatch.getString(cursorBatch.getColumnIndex(ColumnNames.KEY_CREATED.getName()))));
                    } catch (ParseException e1) {
                        Log.w(logTag,"Unable to parse date "+ cursorBatch.getString(cursorBatch.getColumnIndex(ColumnNames.KEY_CREATED.getName())) +" for " + syncItem.getTerminalId(), e1);
                    }
                }
                }
                // Batch rows are flagged false here; the transaction loop below flags its rows
                // true.
                syncItem.setTransaction(false);
                // Entries whose terminal id is null or empty are dropped, so they never reach the
                // caller.
                if (!Text.isEmpty(syncItem.getTerminalId())) {
                    syncItems.add(syncItem);
                }
            } while (cursorBatch.moveToNext());
        }
        // The batch cursor is closed before the transaction query runs, so at most one cursor is
        // open at a time in this method.
        DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).closeCursor(cursorBatch);

        final Cursor cursorTransactions = DbAdapter.getInstance(DatabaseOperationsEnum.READ.getValue()).queryDistinct(true,
                TableNames.KEY_DATABASE_TABLE_TRANSACTION.getName(),
                new String[]{
                        ColumnNames.KEY_TERMINAL_ID.getName(),
                        ColumnNames.KEY_BATCH_ID.getName(),
                        ColumnNames.KEY_CREATED.getName(),},
                null, null, null, null, ColumnNames.KEY_TERMINAL_ID.getName(), null);
        if (cursorTransactions.moveToFirst()) {
            do {
                com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncItem syncItem = new com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncItem();
                syncItem.setTerminalId(cursorTransactions.getString(cursorTransactions.getColumnIndexOrThrow(
                        ColumnNames.KEY_TERMINAL_ID.getName())));
                syncItem.setBatchId(cursorTransactions.getString(cursorTransactions.getColumnIndexOrThrow(ColumnNames.KEY_BATCH_ID.getName())));
                synchronized (utcDateFormat) {
                try {
                    utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    localDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    syncItem.setCreated(utcDateFormat.parse(cursorTransactions.getString(cursorTransactions.getColumnIndex(ColumnNames.KEY_CREATED.getName()))));
                } catch (ParseException e) {
                    Log.i(logTag, "Using backward compatibility for " + cursorTransactions.getString(cursorTransactions.getColumnIndex(ColumnNames.KEY_CREATED.getName())));
                    try {
                        syncItem.setCreated(localDateFormat.parse(cursorTransactions.getString(cursorTransactions.getColumnIndex(ColumnNames.KEY_CREATED.getName()))));
                    } catch (ParseException e1) {
                        Log.w(logTag,"Unable to parse date "+ cursorTransactions.getString(cursorTransactions.getColumnIndex(ColumnNames.KEY_CREATED.getName())) +" for " + syncItem.getTerminalId(), e1);
                    }
                }
                }
                syncItem.setTransaction(true);
                if (!Text.isEmpty(syncItem.getTerminalId())) {
                    syncItems.add(syncItem);
                }
            } while (cursorTransactions.moveToNext());
        }

        DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).closeCursor(cursorTransactions);
        return syncItems;
    }


    //TERMINAL UPDATE

    public void insertTerminalUpdate(TerminalUpdateItem tuitem) {
        // Stores the sync payload for one terminal. The bytes are turned into a String with the
        // platform default charset, and the readers reverse this with getBytes. Write failures are
        // logged and swallowed.
        ContentValues values = new ContentValues();
        values.put(ColumnNames.KEY_TERMINAL_ID.getName(), tuitem.getTerminalId());
        values.put(ColumnNames.KEY_SYNC_TO_TERMINAL_DATA.getName(), new String(tuitem.getSyncData()));
        try {
            DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).replaceRow(
                    TableNames.KEY_DATABASE_TABLE_DEVICE_UPDATE.getName(), null, values);
            DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).release();
            Log.i(logTag, "terminal updates inserted into the database");
        } catch (SQLException e) {
            LogDiagnose.logError(logTag, "store terminal updates failed: ", e, false);
        }
    }


    /**
     * Fetches the update stored for one terminal, including its PID, which becomes the item id as
     * a decimal string. Because PID is one of the distinct columns, each stored row for the
     * terminal is counted separately.
     */
    public com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem getTerminalUpdate(final String id) {
        List<com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem> tuitems = new ArrayList<com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem>();
        Cursor cursor = DbAdapter.getInstance(DatabaseOperationsEnum.READ.getValue()).queryDistinct(true,
                TableNames.KEY_DATABASE_TABLE_DEVICE_UPDATE.getName(),
                new String[]{
                        ColumnNames.KEY_PID.getName(),
                        ColumnNames.KEY_TERMINAL_ID.getName(),
                        ColumnNames.KEY_SYNC_TO_TERMINAL_DATA.getName(),
                        ColumnNames.KEY_CREATED.getName()},
                ColumnNames.KEY_TERMINAL_ID.getName() + "=?", new String[]{id},
                null, null, ColumnNames.KEY_TERMINAL_ID.getName(), null);
        if (cursor.moveToFirst()) {
            do {
                com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem tuitem = new com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem();
                tuitem.setId(Integer.toString(cursor.getInt(cursor.getColumnIndexOrThrow(ColumnNames.KEY_PID.getName()))));
                tuitem.setTerminalId(cursor.getString(cursor.getColumnIndexOrThrow(ColumnNames.KEY_TERMINAL_ID.getName())));
                tuitem.setSyncData(cursor.getString(cursor.getColumnIndexOrThrow(ColumnNames.KEY_SYNC_TO_TERMINAL_DATA.getName())).getBytes());
                synchronized (utcDateFormat) {
                try {
                    utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    localDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    tuitem.setCreated(utcDateFormat.parse(cursor.getString(cursor.getColumnIndex(ColumnNames.KEY_CREATED.getName()))));
                } catch (ParseException e) {
                    Log.i(logTag, "Using backward compatibility for " + cursor.getString(cursor.getColumnIndex(ColumnNames.KEY_CREATED.getName())));
                    try {
                        tuitem.setCreated(localDateFormat.parse(cursor.getString(cursor.getColumnIndex(ColumnNames.KEY_CREATED.getName()))));
                    } catch (ParseException e1) {
                        Log.w(logTag,"Unable to parse date "+ cursor.getString(cursor.getColumnIndex(ColumnNames.KEY_CREATED.getName())) +" for " + tuitem.getTerminalId(), e1);
                    }
                }
                }
                tuitems.add(tuitem);
            } while (cursor.moveToNext());
        }
        DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).closeCursor(cursor);
        // Zero rows give null, and exactly one row is returned. More than one row throws
        // android.database.SQLException, which is unchecked, so it reaches callers without any
        // throws clause.
        if (tuitems.size() < 1) {
            Log.i(logTag, "no terminal update items for terminal " + id);
            return null;
        } else if (tuitems.size() != 1) {
            throw new SQLException("multiple terminal update items found");
        }
        return tuitems.get(0);
    }

    /**
     * Lists the updates of all terminals without selecting PID, so the returned items have no id
     * set. The created value goes through the same UTC-then-fallback parse as in the other
     * readers.
     */
    public List<com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem> getTerminalUpdates() {
        List<com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem> tuitems = new ArrayList<com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem>();
        Cursor cursor = DbAdapter.getInstance(DatabaseOperationsEnum.READ.getValue()).queryDistinct(true,
                TableNames.KEY_DATABASE_TABLE_DEVICE_UPDATE.getName(),
                new String[]{
                        ColumnNames.KEY_TERMINAL_ID.getName(),
                        ColumnNames.KEY_SYNC_TO_TERMINAL_DATA.getName(),
                        ColumnNames.KEY_CREATED.getName()},
                null, null, null, null, ColumnNames.KEY_TERMINAL_ID.getName(), null);
        if (cursor.moveToFirst()) {
            do {
                com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem tuitem = new com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem();
                tuitem.setTerminalId(cursor.getString(cursor.getColumnIndexOrThrow(ColumnNames.KEY_TERMINAL_ID.getName())));
                tuitem.setSyncData(cursor.getString(cursor.getColumnIndexOrThrow(ColumnNames.KEY_SYNC_TO_TERMINAL_DATA.getName())).getBytes());
                synchronized (utcDateFormat) {
                try {
                    utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    localDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    tuitem.setCreated(utcDateFormat.parse(cursor.getString(cursor.getColumnIndex(ColumnNames.KEY_CREATED.getName()))));
                } catch (ParseException e) {
                    Log.i(logTag, "Using backward compatibility for " + cursor.getString(cursor.getColumnIndex(ColumnNames.KEY_CREATED.getName())));
                    try {
                        tuitem.setCreated(localDateFormat.parse(cursor.getString(cursor.getColumnIndex(ColumnNames.KEY_CREATED.getName()))));
                    } catch (ParseException e1) {
                        Log.w(logTag,"Unable to parse date "+ cursor.getString(cursor.getColumnIndex(ColumnNames.KEY_CREATED.getName())) +" for " + tuitem.getTerminalId(), e1);
                    }
                }
                }
                tuitems.add(tuitem);
            } while (cursor.moveToNext());
        }
        DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).closeCursor(cursor);
        return tuitems;
    }

    /**
     * Stores one config segment with its brand model, version, install order, length and segment
     * counters. The sync bytes are stored as a String built with the default charset. The row id
     * returned by replaceRow is used only in the log line.
     */
    public void insertConfigData(final GenericConfigData data) {
        ContentValues values = new ContentValues();
        values.put(ColumnNames.KEY_BRAND_MODEL.getName(), data.getBrandModel());
        values.put(ColumnNames.KEY_VERSION.getName(), data.getVersion());
        values.put(ColumnNames.KEY_SYNC_TO_TERMINAL_DATA.getName(), new String(data.getSyncData()));
        values.put(ColumnNames.KEY_INSTALL_ORDER.getName(), data.getInstallOrder());
        values.put(ColumnNames.KEY_LENGTH.getName(), data.getLength());
        values.put(ColumnNames.KEY_TOTAL_UPDATE_SEGMENT.getName(), data.getTotalUpdateSegment());
        values.put(ColumnNames.KEY_UPDATE_SEGMENT.getName(), data.getUpdateSegment());
        values.put(ColumnNames.KEY_UPDATE_TOTAL_LENGTH.getName(), data.getUpdateTotalLength());
        try {
            long rowId = DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).replaceRow(
                    TableNames.KEY_DATABASE_TABLE_DEVICE_CONFIG.getName(), null, values);
            DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).release();
            Log.i(logTag, String.format("config updates inserted [brandModel:%s, version:%s, installOrder:%s] into the database, row id:%s ",
                    data.getBrandModel(), data.getVersion(), data.getInstallOrder(), rowId));
        } catch (SQLException e) {
            LogDiagnose.logError(logTag, "store config updates failed: ", e, false);
        }
    }

    /**
     * Counts the config rows for one brand model and version, across all install orders. COUNT
     * always yields exactly one row, so moveToFirst needs no check, and getInt(0) reads the count,
     * which is 0 when nothing matches.
     */
    public int countConfigData(final String brandModel, final String version) {
        String countQuery = String.format("SELECT COUNT(1) FROM %s WHERE %s = ? and %s = ?",
                TableNames.KEY_DATABASE_TABLE_DEVICE_CONFIG.getName(),
                ColumnNames.KEY_BRAND_MODEL.getName(),
                ColumnNames.KEY_VERSION.getName());
        Cursor cursor = DbAdapter.getInstance(DatabaseOperationsEnum.READ.getValue()).rawQuery(countQuery, new String[]{brandModel, version});
        cursor.moveToFirst();
        int result = cursor.getInt(0);
        DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).closeCursor(cursor);
        return result;
    }

    /**
     * Finds the config segment for a brand model, version and install order. No ordering is
     * passed, so if several distinct rows match, for example the same key stored with different
     * data, the first row the database lists is returned. No match gives null.
     */
    public com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData getConfigData(final String brandModel, final String version,
                                                      final String installOrder) {
        List<com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData> cdItems = new ArrayList<com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData>();
        Cursor cursor = DbAdapter.getInstance(DatabaseOperationsEnum.READ.getValue()).queryDistinct(true,
                TableNames.KEY_DATABASE_TABLE_DEVICE_CONFIG.getName(),
                new String[]{
                        ColumnNames.KEY_BRAND_MODEL.getName(),
                        ColumnNames.KEY_VERSION.getName(),
                        ColumnNames.KEY_SYNC_TO_TERMINAL_DATA.getName(),
                        ColumnNames.KEY_INSTALL_ORDER.getName(),
                        ColumnNames.KEY_LENGTH.getName(),
                        ColumnNames.KEY_TOTAL_UPDATE_SEGMENT.getName(),
                        ColumnNames.KEY_UPDATE_SEGMENT.getName(),
                        ColumnNames.KEY_UPDATE_TOTAL_LENGTH.getName(),
                        ColumnNames.KEY_CREATED.getName()
                },
                String.format("%s = ? and %s = ? and %s = ?",
                        ColumnNames.KEY_BRAND_MODEL.getName(),
                        ColumnNames.KEY_VERSION.getName(),
                        ColumnNames.KEY_INSTALL_ORDER.getName()),
                new String[]{brandModel, version, installOrder},
                null, null, null, null
        );
        if (cursor.moveToFirst()) {
            do {
                com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData cdItem = cursorToConfigData(cursor);
                cdItems.add(cdItem);
            } while (cursor.moveToNext());
        }
        DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).closeCursor(cursor);
        com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData result = null;
        if (cdItems.size() < 1) {
            Log.i(logTag, "no config data records found for brand model " + brandModel);
        } else {
            result = cdItems.get(0);
        }
        return result;
    }

    /**
     * Maps the cursor's current row onto a GenericConfigData. The caller must have positioned the
     * cursor on a row and selected all nine columns, because getColumnIndexOrThrow throws
     * IllegalArgumentException for a missing column. The numeric fields are read with getInt. A
     * created value in neither accepted form leaves created unset and logs the version.
     */
    private com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData cursorToConfigData(final Cursor cursor) {
        com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData cdItem = new com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData();
        cdItem.setBrandModel(cursor.getString(cursor.getColumnIndexOrThrow(
                ColumnNames.KEY_BRAND_MODEL.getName())));
        cdItem.setVersion(cursor.getString(cursor.getColumnIndexOrThrow(ColumnNames.KEY_VERSION.getName())));
        cdItem.setSyncData(cursor.getString(cursor.getColumnIndexOrThrow(
                ColumnNames.KEY_SYNC_TO_TERMINAL_DATA.getName())).getBytes());
        cdItem.setInstallOrder(cursor.getInt(cursor.getColumnIndexOrThrow(ColumnNames.KEY_INSTALL_ORDER.getName())));
        cdItem.setLength(cursor.getInt(cursor.getColumnIndexOrThrow(ColumnNames.KEY_LENGTH.getName())));
        cdItem.setTotalUpdateSegment(cursor.getInt(cursor.getColumnIndexOrThrow(ColumnNames.KEY_TOTAL_UPDATE_SEGMENT.getName())));
        cdItem.setUpdateSegment(cursor.getInt(cursor.getColumnIndexOrThrow(ColumnNames.KEY_UPDATE_SEGMENT.getName())));
        cdItem.setUpdateTotalLength(cursor.getInt(cursor.getColumnIndexOrThrow(ColumnNames.KEY_UPDATE_TOTAL_LENGTH.getName())));

        synchronized (utcDateFormat) {
        try {
            utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            localDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            cdItem.setCreated(utcDateFormat.parse(cursor.getString(cursor.getColumnIndex(ColumnNames.KEY_CREATED.getName()))));
        } catch (ParseException e) {
            Log.i(logTag, "Using backward compatibility for " + cursor.getString(cursor.getColumnIndex(ColumnNames.KEY_CREATED.getName())));
            try {
                cdItem.setCreated(localDateFormat.parse(cursor.getString(cursor.getColumnIndex(ColumnNames.KEY_CREATED.getName()))));
            } catch (ParseException e1) {
                Log.w(logTag,"Unable to parse date "+ cursor.getString(cursor.getColumnIndex(ColumnNames.KEY_CREATED.getName())) +" for " + cdItem.getVersion(), e1);
            }
        }
        }
        return cdItem;
    }


    /**
     * Returns one item for each distinct brand model and version pair in the config table, however
     * many segments that pair has. When the table is empty it returns null rather than an empty
     * list, so callers must check for null.
     */
    public List<ExistingGenericConfigItem> getExistingConfigItems() {
        List<ExistingGenericConfigItem> items = new ArrayList<ExistingGenericConfigItem>();
        Cursor cursor = DbAdapter.getInstance(DatabaseOperationsEnum.READ.getValue()).queryDistinct(true,
                TableNames.KEY_DATABASE_TABLE_DEVICE_CONFIG.getName(),
                new String[]{
                        ColumnNames.KEY_BRAND_MODEL.getName(),
                        ColumnNames.KEY_VERSION.getName()
                },
                null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                ExistingGenericConfigItem item = new ExistingGenericConfigItem();
                item.setBrandModel(cursor.getString(cursor.getColumnIndexOrThrow(
                        ColumnNames.KEY_BRAND_MODEL.getName())));
                item.setVersion(cursor.getString(cursor.getColumnIndexOrThrow(ColumnNames.KEY_VERSION.getName())));
                items.add(item);
            } while (cursor.moveToNext());
        }
        DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).closeCursor(cursor);
        List<ExistingGenericConfigItem> result = null;
        if (items.size() < 1) {
            Log.i(logTag, "no existing generic config data records found");
        } else {
            result = items;
        }
        return result;
    }

    /**
     * Store the application version of a payment device
     */
    public void insertDeviceVersion(final ApplicationVersionPaymentDevice data) {
        // The device label is stored in the unique terminal id column, and the three version
        // levels go into the major, minor and patch columns in that order. The number logged as
        // the record count is the row id that replaceRow returns. Failures are logged and
        // swallowed.
        ContentValues values = new ContentValues();
        values.put(ColumnNames.KEY_UNIQUE_TERMINAL_ID.getName(), data.getLabel());
        values.put(ColumnNames.KEY_BRAND_MODEL.getName(), data.getBrandModel());
        values.put(ColumnNames.KEY_PSP.getName(), data.getPsp());
        values.put(ColumnNames.KEY_INTEGRATOR.getName(), data.getIntegrator());
        values.put(ColumnNames.KEY_MAJOR_VERSION.getName(), data.getVersionLevel1());
        values.put(ColumnNames.KEY_MINOR_VERSION.getName(), data.getVersionLevel2());
        values.put(ColumnNames.KEY_PATCH_LEVEL.getName(), data.getVersionLevel3());

        try {
            long rowId = DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).replaceRow(
                    TableNames.KEY_DATABASE_TABLE_DEVICE_VERSIONS.getName(), null, values);
            DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).release();
            Log.i(logTag, "terminal versions inserted into the database, number of records " + rowId);
        } catch (SQLException e) {
            LogDiagnose.logError(logTag, "store config updates failed: ", e, false);
        }
    }

    /**
     * Retrieve the POS devices versions from DB
     * @return list of ApplicationVersionPaymentDevice, or null when none is found
     */
    public List<ApplicationVersionPaymentDevice> getDeviceVersions() {
        // Rows are requested ordered by brand model, PSP, integrator and then the three version
        // levels. The trailing asc applies only to the patch level, but SQL sorts ascending by
        // default, so every key ascends. The first row with a minor version of at least 30 is
        // always kept. A later row is kept only when its brand model, PSP and integrator all
        // differ, case-insensitively, from that first row. Example: after (A, P1, I1, minor 30) is
        // kept, (B, P2, I2) and (C, P2, I2) are both added, while (A, P3, I3) is skipped.
        List<ApplicationVersionPaymentDevice> deviceVersions = new ArrayList<ApplicationVersionPaymentDevice>();
        Cursor cursor = DbAdapter.getInstance(DatabaseOperationsEnum.READ.getValue()).queryDistinct(true,
                TableNames.KEY_DATABASE_TABLE_DEVICE_VERSIONS.getName(),
                new String[]{
                        ColumnNames.KEY_UNIQUE_TERMINAL_ID.getName(),
                        ColumnNames.KEY_BRAND_MODEL.getName(),
                        ColumnNames.KEY_PSP.getName(),
                        ColumnNames.KEY_INTEGRATOR.getName(),
                        ColumnNames.KEY_MAJOR_VERSION.getName(),
                        ColumnNames.KEY_MINOR_VERSION.getName(),
                        ColumnNames.KEY_PATCH_LEVEL.getName()
                },
                null, null, null, null, String.format("%s, %s, %s, %s, %s, %s asc",
                        ColumnNames.KEY_BRAND_MODEL.getName(),
                        ColumnNames.KEY_PSP.getName(),
                        ColumnNames.KEY_INTEGRATOR.getName(),
                        ColumnNames.KEY_MAJOR_VERSION.getName(),
                        ColumnNames.KEY_MINOR_VERSION.getName(),
                        ColumnNames.KEY_PATCH_LEVEL.getName()), null);
        if (cursor.moveToFirst()) {
            // first accepted device, every later one is compared against it
            ApplicationVersionPaymentDevice tmpItem = null;
            do {
                ApplicationVersionPaymentDevice tdeviceItem = new ApplicationVersionPaymentDevice();
                tdeviceItem.setLabel(cursor.getString(cursor.getColumnIndexOrThrow(
                        ColumnNames.KEY_UNIQUE_TERMINAL_ID.getName())));
                tdeviceItem.setBrandModel(cursor.getString(cursor.getColumnIndexOrThrow(ColumnNames.KEY_BRAND_MODEL.getName())));
                tdeviceItem.setPsp(cursor.getString(cursor.getColumnIndexOrThrow(ColumnNames.KEY_PSP.getName())));
                tdeviceItem.setIntegrator(cursor.getString(cursor.getColumnIndexOrThrow(ColumnNames.KEY_INTEGRATOR.getName())));
                tdeviceItem.setVersionLevel1(cursor.getInt(cursor.getColumnIndexOrThrow(
                        ColumnNames.KEY_MAJOR_VERSION.getName())));
                tdeviceItem.setVersionLevel2(cursor.getInt(cursor.getColumnIndexOrThrow(
                        ColumnNames.KEY_MINOR_VERSION.getName())));
                tdeviceItem.setVersionLevel3(cursor.getInt(cursor.getColumnIndexOrThrow(
                        ColumnNames.KEY_PATCH_LEVEL.getName())));
                // Rows with a minor version below 30 are skipped entirely and can never become the
                // reference device.
                if (tdeviceItem.getVersionLevel2() >= 30) {
                    // If the reference device has a null brand model, PSP or integrator, the else
                    // branch can never match, and only that one device is returned. A null field
                    // on a later row makes equalsIgnoreCase return false, so that field counts as
                    // different.
                    if (tmpItem == null) {
                        deviceVersions.add(tdeviceItem);
                        tmpItem = tdeviceItem;
                    } else if (tmpItem.getBrandModel() != null && tmpItem.getPsp() != null && tmpItem.getIntegrator() != null
                            && !tmpItem.getBrandModel().equalsIgnoreCase(tdeviceItem.getBrandModel())
                            && !tmpItem.getPsp().equalsIgnoreCase(tdeviceItem.getPsp())
                            && !tmpItem.getIntegrator().equalsIgnoreCase(tdeviceItem.getIntegrator())) {
                        deviceVersions.add(tdeviceItem);
                    }
                }
            } while (cursor.moveToNext());
        }
        DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).closeCursor(cursor);

        List<ApplicationVersionPaymentDevice> result = null;
        // Returns null, not an empty list, when no row passes the filter.
        if (deviceVersions.size() == 0) {
            Log.i(logTag, "no application version payment device found");
        } else {
            result = deviceVersions;
        }
        return result;
    }

}
