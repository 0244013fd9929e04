/*
 * Stores refunds in the refund table and reads them back by status. save inserts when the refund
 * has no positive id and writes the new row id back into the object, so the next save of the same
 * object updates that row instead of adding another. findByStatus returns the rows of one status
 * in insertion order. A status is kept as its enum constant name, and the single instance comes
 * from getInstance.
 */
package com.adyen.adyenpos.DAO;

import static com.adyen.adyenpos.DAO.util.ColumnNames.*;
import static com.adyen.adyenpos.DAO.util.DatabaseOperationsEnum.*;
import static com.adyen.adyenpos.DAO.util.TableNames.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.library.util.LogDiagnose;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton data access for refunds queued while the provider could not be reached.
 */
public class RefundDAO {
    /**
     * Prefix for the error log entries of failed stores and reads.
     */
    private static final String logTag = "adyen-lib-" + RefundDAO.class.getSimpleName();
    /**
     * Created lazily by getInstance.
     */
    private static RefundDAO instance = null;

    protected RefundDAO() {
    }

    /**
     * Synchronized on the class, so concurrent first calls share one instance.
     */
    public synchronized static RefundDAO getInstance() {
        if (RefundDAO.instance == null)
            RefundDAO.instance = new RefundDAO();

        return RefundDAO.instance;
    }

    /**
     * Inserts a new refund (id 0, which then gets its row id) or updates the row of its id.
     */
    public void save(RefundData refund) {
        ContentValues values = new ContentValues();
        values.put(KEY_TENDER_REFERENCE.getColumnName(), refund.getTenderReference());
        values.put(KEY_PSP_REFERENCE.getColumnName(), refund.getPspReference());
        // The amount may be null and is then stored as NULL; findByStatus reads it back as null,
        // not 0.
        values.put(KEY_AMOUNT.getColumnName(), refund.getAmount());
        values.put(KEY_CURRENCY.getColumnName(), refund.getCurrency());
        // A null status is stored as NULL, and such a row never matches findByStatus, because "=
        // ?" is never true for NULL.
        values.put(KEY_REFUND_STATUS.getColumnName(), refund.getStatus() != null ? refund.getStatus().name() : null);
        try {
            // An update whose id no longer matches a row changes nothing and does not fall back to
            // an insert.
            if (refund.getId() > 0) {
                DbAdapter.getInstance(WRITE.getValue()).update(KEY_DATABASE_TABLE_REFUND.getTableName(), values,
                        KEY_PID.getColumnName() + " = ?", new String[] { Long.toString(refund.getId()) });
            } else {
                // The row id becomes the refund's id, so the next save of this object takes the
                // update branch above.
                refund.setId(DbAdapter.getInstance(WRITE.getValue()).insertRow(KEY_DATABASE_TABLE_REFUND.getTableName(), null, values));
            }
        } catch (SQLException e) {
            LogDiagnose.logError(logTag, "store refund failed: ", e, false);
        }
    }

    /**
     * status must not be null, since its name is bound as the query argument. Ordering by _id
     * ascending returns the oldest refund first.
     */
    public List<RefundData> findByStatus(RefundData.Status status) {
        List<RefundData> refunds = new ArrayList<RefundData>();
        Cursor cursor = null;
        try {
            cursor = DbAdapter.getInstance(READ.getValue()).query(KEY_DATABASE_TABLE_REFUND.getTableName(), null,
                    KEY_REFUND_STATUS.getColumnName() + " = ?", new String[] { status.name() }, null, null, KEY_PID.getColumnName());
            if (cursor.moveToFirst()) {
                do {
                    RefundData refund = new RefundData();
                    refund.setId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_PID.getColumnName())));
                    refund.setTenderReference(cursor.getString(cursor.getColumnIndexOrThrow(KEY_TENDER_REFERENCE.getColumnName())));
                    refund.setPspReference(cursor.getString(cursor.getColumnIndexOrThrow(KEY_PSP_REFERENCE.getColumnName())));
                    int amount = cursor.getColumnIndexOrThrow(KEY_AMOUNT.getColumnName());
                    // Checks for NULL first, so a missing amount stays null instead of becoming 0.
                    refund.setAmount(cursor.isNull(amount) ? null : cursor.getLong(amount));
                    refund.setCurrency(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CURRENCY.getColumnName())));
                    // Set from the parameter rather than read from the column, since every
                    // returned row matched that status.
                    refund.setStatus(status);
                    refunds.add(refund);
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            // A failure in the middle of iteration returns the refunds read so far.
            LogDiagnose.logError(logTag, "read refunds failed: ", e, false);
        } finally {
            DbAdapter.getInstance(WRITE.getValue()).closeCursor(cursor);
        }
        return refunds;
    }
}
