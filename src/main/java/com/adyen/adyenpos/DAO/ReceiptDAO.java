/*
 * Stores receipts line by line in the receipt table and rebuilds them on request. saveReceipt
 * writes one row per header, content and footer line, tagging each row with its group name. It
 * also records the tender reference, receipt number and receipt type. findReceipts loads receipt
 * numbers 1 and 2 for a tender and type through loadReceipt. loadReceipt splits the rows back into
 * the three groups by that tag and sorts each group. The group strings written by saveReceipt must
 * match the ones loadReceipt checks, or the lines are dropped on load.
 */
package com.adyen.adyenpos.DAO;

import static com.adyen.adyenpos.DAO.util.ColumnNames.*;
import static com.adyen.adyenpos.DAO.util.DatabaseOperationsEnum.*;
import static com.adyen.adyenpos.DAO.util.TableNames.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.adyen.library.ReceiptType;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.posregister.Receipt;
import com.adyen.services.posregister.ReceiptLine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReceiptDAO {
	private static final String logTag = "adyen-lib-" + ReceiptDAO.class.getSimpleName();
    /**
     * Lazily created by the synchronized getInstance; the class holds no other state.
     */
    private static ReceiptDAO instance = null;

    protected ReceiptDAO() {
    }

    public synchronized static ReceiptDAO getInstance() {
        if (ReceiptDAO.instance == null)
            ReceiptDAO.instance = new ReceiptDAO();

        return ReceiptDAO.instance;
    }

    /**
     * Writes one receipt line as one row and returns false, after logging, if the insert throws a
     * SQLException. The line's format must not be null, since its name() is stored and later read
     * back with valueOf.
     */
    private boolean insertLine(String tenderRef, int receiptNumber, ReceiptType type, ReceiptLine line, String lineGroup) {
        boolean isSaved = false;
        ContentValues values = new ContentValues();
        values.put(KEY_TENDER_REFERENCE.getColumnName(), tenderRef);
        values.put(KEY_RECEIPT_NUMBER.getColumnName(), receiptNumber);
        values.put(KEY_RECEIPT_TYPE.getColumnName(), type.name());
        values.put(KEY_RECEIPT_LINE_GROUP.getColumnName(), lineGroup);
        values.put(KEY_RECEIPT_LINE_NAME.getColumnName(), line.getName());
        values.put(KEY_RECEIPT_LINE_VALUE.getColumnName(), line.getValue());
        // Stored as a number; loadReceipt treats only a stored value of 1 as true.
        values.put(KEY_RECEIPT_LINE_MUST_PRINT.getColumnName(), line.getMustPrint());
        values.put(KEY_RECEIPT_LINE_ABBREV.getColumnName(), line.getAbbreviation());
        values.put(KEY_RECEIPT_LINE_FORMAT.getColumnName(), line.getFormat().name());
        values.put(KEY_RECEIPT_LINE_POSITION.getColumnName(), line.getPosition());
        values.put(KEY_RECEIPT_LINE_KEY.getColumnName(), line.getLabel());

        try  {
            DbAdapter.getInstance(WRITE.getValue()).insertRow(KEY_DATABASE_TABLE_RECEIPT.getTableName(), null, values);
            // Release runs only when the insert succeeded; on a SQLException it is skipped along
            // with the success flag.
            DbAdapter.getInstance(WRITE.getValue()).release();
            isSaved = true;
            Log.i(logTag, "receipt line inserted into the database");
        } catch (SQLException e) {
            LogDiagnose.logError(logTag, "store receipt line failed: ", e, false);
        }
        return isSaved;

    }

    /**
     * Saves the header, content and footer lines of the receipt in the database.
     * 
     * @param tenderRefence
     *            The Tender reference
     * @param type
     *            The receipt type
     * @param receiptNumber
     *            The receipt number
     * @param receipt
     *            The receipt
     */
    public void saveReceipt(String tenderRefence, int receiptNumber, ReceiptType type, Receipt receipt) {
        // A null receipt stores nothing; a null header, content or footer list is skipped on its
        // own.
        if (receipt == null)
            return;
        if (receipt.getHeader() != null) {
            for (ReceiptLine line : receipt.getHeader()) {
                // A failed line is logged and the loop goes on, so a receipt can end up stored
                // without some of its lines; earlier rows are not removed.
                if (!insertLine(tenderRefence, receiptNumber, type, line, "header")) {
                    Log.w(logTag, "Unable to store " + line);
                }
            }
        }
        if (receipt.getContent() != null) {
            for (ReceiptLine line : receipt.getContent()) {
                if (!insertLine(tenderRefence, receiptNumber, type, line, "content")) {
                    Log.w(logTag, "Unable to store " + line);
                }
            }
        }
        if (receipt.getFooter() != null) {
            for (ReceiptLine line : receipt.getFooter()) {
                if (!insertLine(tenderRefence, receiptNumber, type, line, "footer")) {
                    Log.w(logTag, "Unable to store " + line);
                }
            }
        }
    }

    /**
     * Loads the receipts number 1 and 2 based on the tenderReference and receiptType
     * 
     * @param tenderRef
     *            The tender reference
     * @param type
     *            The type of the receipt
     * @return receipts
     */
    public List<Receipt> findReceipts(String tenderRef, ReceiptType type) {
        // Only receipt numbers 1 and 2 are looked up, so the list holds zero to two receipts,
        // number 1 first. Receipts saved under any other number are never returned here.
        List<Receipt> receipts = new ArrayList<Receipt>();
        Receipt receipt = loadReceipt(tenderRef, 1, type);
        if (receipt != null) {
            receipts.add(receipt);
        }
        receipt = loadReceipt(tenderRef, 2, type);
        if (receipt != null) {
            receipts.add(receipt);
        }
        return receipts;
    }

    /**
     * Returns null when no row matches, or when every matching row has an unknown group, because
     * only lines placed in a group count toward building a receipt.
     */
    private Receipt loadReceipt(String tenderRef, int receiptNumber, ReceiptType type) {
        Receipt receipt = null;
        Cursor cursor = DbAdapter.getInstance(READ.getValue()).queryDistinct(false, KEY_DATABASE_TABLE_RECEIPT.getTableName(), new String[] {
                KEY_TENDER_REFERENCE.getColumnName(), KEY_RECEIPT_NUMBER.getColumnName(), KEY_RECEIPT_TYPE.getColumnName(), KEY_RECEIPT_LINE_GROUP.getColumnName(), KEY_RECEIPT_LINE_NAME.getColumnName(),
                KEY_RECEIPT_LINE_VALUE.getColumnName(), KEY_RECEIPT_LINE_MUST_PRINT.getColumnName(), KEY_RECEIPT_LINE_ABBREV.getColumnName(), KEY_RECEIPT_LINE_FORMAT.getColumnName(),
                KEY_RECEIPT_LINE_POSITION.getColumnName(), KEY_RECEIPT_LINE_KEY.getColumnName() },
                KEY_TENDER_REFERENCE.getColumnName() + "=? and " + KEY_RECEIPT_NUMBER.getColumnName() + "=? and " + KEY_RECEIPT_TYPE.getColumnName() + "=?", new String[] { tenderRef,
                        Integer.toString(receiptNumber), type.name() }, null, null, null, null);
        List<ReceiptLine> headerLines = new ArrayList<ReceiptLine>();
        List<ReceiptLine> contentLines = new ArrayList<ReceiptLine>();
        List<ReceiptLine> footerLines = new ArrayList<ReceiptLine>();
        if (cursor.moveToFirst()) {
            do {
                ReceiptLine receiptLine = new ReceiptLine();
                receiptLine.setName(cursor.getString(cursor.getColumnIndexOrThrow(KEY_RECEIPT_LINE_NAME.getColumnName())));
                receiptLine.setValue(cursor.getString(cursor.getColumnIndexOrThrow(KEY_RECEIPT_LINE_VALUE.getColumnName())));
                // Any stored value other than 1, including 0 or null, reads back as false.
                receiptLine.setMustPrint(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_RECEIPT_LINE_MUST_PRINT.getColumnName())) == 1 ? true : false);
                // A format name that is not a Format constant falls back to Normal rather than
                // failing the whole receipt.
                try {
                    receiptLine.setFormat(ReceiptLine.Format.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(KEY_RECEIPT_LINE_FORMAT.getColumnName()))));
                } catch (IllegalArgumentException e) {
                    Log.w(logTag, "No such format ", e);
                    receiptLine.setFormat(ReceiptLine.Format.Normal);
                }
                receiptLine.setAbbreviation(cursor.getString(cursor.getColumnIndexOrThrow(KEY_RECEIPT_LINE_ABBREV.getColumnName())));
                receiptLine.setPosition(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_RECEIPT_LINE_POSITION.getColumnName())));
                receiptLine.setLabel(cursor.getString(cursor.getColumnIndexOrThrow(KEY_RECEIPT_LINE_KEY.getColumnName())));
                String group = cursor.getString(cursor.getColumnIndexOrThrow(KEY_RECEIPT_LINE_GROUP.getColumnName()));
                if ("header".equals(group)) {
                    headerLines.add(receiptLine);
                } else if ("content".equals(group)) {
                    contentLines.add(receiptLine);
                } else if ("footer".equals(group)) {
                    footerLines.add(receiptLine);
                } else {
                    // Rows with any other group are logged and dropped, so they never appear in
                    // the rebuilt receipt.
                    Log.w(logTag, "unknown group " + group + " for line " + receiptLine);
                }

            } while (cursor.moveToNext());
        }
        // The cursor is closed once all rows are read, before the receipt is assembled from the
        // collected lists.
        DbAdapter.getInstance(WRITE.getValue()).closeCursor(cursor);

        if (headerLines.size() + contentLines.size() + footerLines.size() != 0) {
            receipt = new Receipt();
            // Rows come back in no requested order, so each group is sorted by ReceiptLine's own
            // ordering before being attached.
            Collections.sort(headerLines);
            Collections.sort(contentLines);
            Collections.sort(footerLines);
            receipt.setHeader(headerLines);
            receipt.setContent(contentLines);
            receipt.setFooter(footerLines);
        }
        return receipt;
    }

}
