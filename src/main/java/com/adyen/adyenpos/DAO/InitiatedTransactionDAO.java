/*
 * Persists payments in the payment table and reads them back as Payment objects. save turns an
 * InitiatedTransaction into column values, adds the terminal id and merchant account from the
 * preferences, and writes the row with replace semantics. Every lookup goes through find, which
 * runs an optional WHERE clause, orders by _id descending so the newest row comes first, and maps
 * each row with toPayment. The single instance comes from getInstance and holds no state of its
 * own; each call fetches its own DbAdapter for reading or writing.
 */
package com.adyen.adyenpos.DAO;

import static com.adyen.adyenpos.DAO.util.ColumnNames.*;
import static com.adyen.adyenpos.DAO.util.DatabaseOperationsEnum.*;
import static com.adyen.adyenpos.DAO.util.TableNames.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.library.Payment;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.common.Amount;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Singleton data access for the payment table: one row per tender reference, newest first.
 */
public class InitiatedTransactionDAO {
    /**
     * Prefix for the error log entries written when a store or a read fails.
     */
    private static final String logTag = "adyen-lib-" + InitiatedTransactionDAO.class.getSimpleName();
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static InitiatedTransactionDAO instance = null;

    /**
     * Protected rather than private, so this package or a subclass can still construct one; the
     * shared path is getInstance.
     */
    protected InitiatedTransactionDAO() {
    }

    /**
     * Synchronized on the class, so the null check and the creation happen together and two
     * threads cannot each create an instance.
     */
    public synchronized static InitiatedTransactionDAO getInstance() {
        if (InitiatedTransactionDAO.instance == null)
            InitiatedTransactionDAO.instance = new InitiatedTransactionDAO();

        return InitiatedTransactionDAO.instance;
    }

    /**
     * Stores the payment, replacing an earlier row of the same tender reference. The terminal id
     * and merchant account are the ones in use when it is saved.
     */
    public void save(InitiatedTransaction transaction) {
        ContentValues values = new ContentValues();
        values.put(KEY_DEVICE_ID.getColumnName(), transaction.getDeviceId());
        values.put(KEY_SESSION_ID.getColumnName(), transaction.getSessionId());
        values.put(KEY_PAYMENT_ID.getColumnName(), transaction.getPaymentId());
        // The transaction id goes into tender_reference, which the schema declares UNIQUE ON
        // CONFLICT REPLACE. Saving the same id again deletes the old row and inserts a new one
        // with a higher _id, so that payment becomes the first one find returns.
        values.put(KEY_TENDER_REFERENCE.getColumnName(), transaction.getTransactionId());
        values.put(KEY_TENDER_TYPE.getColumnName(), transaction.getTenderType());
        // Without an amount, both amount and currency stay NULL; toPayment keys on currency, so
        // such a row reads back with no Amount at all.
        if (transaction.getAmount() != null) {
            values.put(KEY_AMOUNT.getColumnName(), transaction.getAmount().getValue());
            values.put(KEY_CURRENCY.getColumnName(), transaction.getAmount().getCurrency());
        }
        values.put(KEY_CARD_NUMBER.getColumnName(), transaction.getCardNumber());
        // The scheme is stored by its enum constant name.
        if (transaction.getCardScheme() != null)
            values.put(KEY_CARD_TYPE.getColumnName(), transaction.getCardScheme().name());
        values.put(KEY_STATE.getColumnName(), transaction.getTenderState());
        // The payment source goes into processing_state, which is the column findByStates(states,
        // false) matches against.
        values.put(KEY_PROCESSING_STATE.getColumnName(), transaction.getPaymentSource());
        // Stored as epoch milliseconds; a null start time leaves the column NULL, which toPayment
        // checks with isNull before building a Date.
        if (transaction.getStartTime() != null)
            values.put(KEY_START_TIME.getColumnName(), transaction.getStartTime().getTime());
        values.put(KEY_TID.getColumnName(), transaction.getTid());
        // The context lookup and the preference reads sit inside the try as well. Any exception
        // from them or from the write is logged, nothing is stored, and the caller gets no signal.
        try {
            Context context = LibraryReal.getLib().getContext();
            values.put(KEY_UNIQUE_TERMINAL_ID.getColumnName(), new DevicePreferences(context).getTerminalId());
            values.put(KEY_MERCHANT_ACCOUNT.getColumnName(), new Preferences(context).getDeviceMerchantCode());
            // Passes no nullColumnHack; the values always hold at least the device and session
            // keys, even when those keys map to null.
            DbAdapter.getInstance(WRITE.getValue()).replaceRow(KEY_DATABASE_TABLE_PAYMENT.getTableName(), null, values);
        } catch (Exception e) {
            LogDiagnose.logError(logTag, "store payment failed: ", e, false);
        }
    }

    /**
     * Every stored payment, newest first; an empty list when the table is empty or the read fails.
     */
    public List<Payment> getPayments() {
        return find(null, null);
    }

    /** @return the payment of that tender reference, or null */
    public Payment findByTenderReference(String tenderReference) {
        // tender_reference is unique, so at most one row matches; first turns an empty result into
        // null.
        return first(find(KEY_TENDER_REFERENCE.getColumnName() + " = ?", new String[] { tenderReference }));
    }

    /** @return the payment of that PSP reference, or null */
    public Payment findByPspReference(String pspReference) {
        // tid carries no uniqueness constraint, so several rows can match; first returns the one
        // with the highest _id, i.e. the most recently written.
        return first(find(KEY_TID.getColumnName() + " = ?", new String[] { pspReference }));
    }

    /** @return the payments in one of the given tender states (TenderStates names) */
    public List<Payment> findByStates(String[] states) {
        return findByStates(states, true);
    }

    /**
     * @param tenderStates true when states are TenderStates names, false for ProcessingState names
     */
    public List<Payment> findByStates(String[] states, boolean tenderStates) {
        // One bound placeholder per state keeps the values out of the SQL text. For example,
        // {"A","B","C"} gives "?,?,?" and the clause "state in (?,?,?)". states must not be null.
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < states.length; i++) {
            in.append(i == 0 ? "?" : ",?");
        }
        // The flag picks which of the two state columns the IN clause filters.
        String column = tenderStates ? KEY_STATE.getColumnName() : KEY_PROCESSING_STATE.getColumnName();
        return find(column + " in (" + in + ")", states);
    }

    /**
     * Returns the head of a list that find has already sorted newest first.
     */
    private static Payment first(List<Payment> payments) {
        return payments.isEmpty() ? null : payments.get(0);
    }

    /**
     * A null selection and null args select every row. The list is built fully before returning,
     * so the cursor does not outlive the call.
     */
    private List<Payment> find(String selection, String[] selectionArgs) {
        List<Payment> payments = new ArrayList<Payment>();
        Cursor cursor = null;
        try {
            cursor = DbAdapter.getInstance(READ.getValue()).query(KEY_DATABASE_TABLE_PAYMENT.getTableName(), null,
                    selection, selectionArgs, null, null, KEY_PID.getColumnName() + " DESC");
            // moveToFirst returns false on an empty result, which skips the loop and leaves the
            // list empty.
            if (cursor.moveToFirst()) {
                do {
                    payments.add(toPayment(cursor));
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            LogDiagnose.logError(logTag, "read payments failed: ", e, false);
        } finally {
            // Runs on success and failure alike; the cursor is still null here when the query
            // itself threw.
            DbAdapter.getInstance(WRITE.getValue()).closeCursor(cursor);
        }
        return payments;
    }

    /**
     * Reads columns by name with getColumnIndexOrThrow, which throws IllegalArgumentException for
     * a column the table lacks, e.g. a database that has not been upgraded.
     */
    private static Payment toPayment(Cursor cursor) {
        Payment payment = new Payment();
        payment.setDeviceId(string(cursor, KEY_DEVICE_ID.getColumnName()));
        payment.setSessionId(string(cursor, KEY_SESSION_ID.getColumnName()));
        payment.setPaymentId(string(cursor, KEY_PAYMENT_ID.getColumnName()));
        payment.setTenderReference(string(cursor, KEY_TENDER_REFERENCE.getColumnName()));
        payment.setTenderType(string(cursor, KEY_TENDER_TYPE.getColumnName()));
        String currency = string(cursor, KEY_CURRENCY.getColumnName());
        // The amount is read only when a currency was stored, matching save, which writes the two
        // together.
        if (currency != null)
            payment.setAmount(new Amount(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_AMOUNT.getColumnName())), currency));
        payment.setTenderState(string(cursor, KEY_STATE.getColumnName()));
        payment.setProcessingState(string(cursor, KEY_PROCESSING_STATE.getColumnName()));
        // The null check avoids turning a missing start time into a Date built from whatever
        // getLong returns for NULL.
        int startTime = cursor.getColumnIndexOrThrow(KEY_START_TIME.getColumnName());
        if (!cursor.isNull(startTime))
            payment.setStartTime(new Date(cursor.getLong(startTime)));
        payment.setTid(string(cursor, KEY_TID.getColumnName()));
        payment.setUniqueTerminalId(string(cursor, KEY_UNIQUE_TERMINAL_ID.getColumnName()));
        payment.setMerchantAccount(string(cursor, KEY_MERCHANT_ACCOUNT.getColumnName()));
        return payment;
    }

    /**
     * Returns null for a NULL column value.
     */
    private static String string(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }
}
