/*
 * Exercises the library's calls for stored payments, receipts, logs, staff members, server and
 * printing settings, table maintenance and schema upgrade. Each test gets the library through
 * registerLib and getLib and writes data the way the payment path does, then reads it back through
 * the library interface. The library instance and its database live for the whole process, so
 * tests use their own tender references. The maintenance test restores the transaction limit it
 * changes. The schema test drops the cached database helper through reflection, writes a version-2
 * database by hand and lets the helper upgrade it on open. It then deletes the file so later tests
 * start over.
 */
package com.adyen.library.real;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.adyen.adyenpos.DAO.DbAdapter;
import com.adyen.adyenpos.DAO.DbHelper;
import com.adyen.adyenpos.DAO.InitiatedTransaction;
import com.adyen.adyenpos.DAO.InitiatedTransactionDAO;
import com.adyen.adyenpos.DAO.ReceiptDAO;
import com.adyen.adyenpos.DAO.RefundDAO;
import com.adyen.adyenpos.DAO.util.CreateTableQueries;
import com.adyen.adyenpos.DAO.util.DatabaseOperationsEnum;
import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.LogEvent;
import com.adyen.library.Payment;
import com.adyen.library.ProcessingState;
import com.adyen.library.ReceiptType;
import com.adyen.library.ServerMode;
import com.adyen.library.StaffMember;
import com.adyen.library.TransactionRequest;
import com.adyen.library.exceptions.AlreadyRegisteredException;
import com.adyen.library.exceptions.StaffMemberNotFoundException;
import com.adyen.library.util.LogTransaction;
import com.adyen.services.common.Amount;
import com.adyen.services.posregister.Receipt;
import com.adyen.services.posregister.ReceiptLine;
import com.adyen.services.posregister.TenderStates;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The library's stored-data (T10), staff (T11) and settings (T12) calls as a caller makes them: LibraryReal.registerLib, then
 * getLib. Data is stored the way the payment path stores it (InitiatedTransactionDAO, ReceiptDAO, LogTransaction).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryRealTest {

    private AdyenLibraryInterface lib;
    private Context context;

    @Before
    public void registerLib() throws Exception {
        // log writes run as AsyncTasks; run them in place
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // A second registerLib call in the same process throws AlreadyRegisteredException, which
        // the catch below turns into reuse of the first instance.
        try {
            LibraryReal.registerLib(RuntimeEnvironment.getApplication(), "libtests");
        } catch (AlreadyRegisteredException e) {
            // one instance per process: later tests reuse it
        }
        lib = LibraryReal.getLib();
        context = lib.getContext();
    }

    /** What the payment loop saves on each state change and once the tender is final. */
    private void pay(String tenderReference, long value, TenderStates finalState) {
        TransactionRequest request = new TransactionRequest();
        request.setAmountValue(value);
        request.setAmountCurrency("EUR");
        request.setMerchantReference("order-" + tenderReference);
        // The merchant reference set on the request becomes the session id that
        // getPaymentByTenderReference returns.
        TransactionData data = TransactionData.fromRequest(request);
        data.setTenderReference(tenderReference);
        if (finalState != null) {
            data.setFinalTenderState(finalState);
            data.setProcessingState(ProcessingState.Processed);
            data.setPspReference("psp-" + tenderReference);
        }
        InitiatedTransactionDAO.getInstance().save(InitiatedTransaction.fromTransactionData(data, context));
    }

    /** What the payment loop stores when the terminal hands over a receipt. */
    private static void receipt(String tenderReference) {
        ReceiptLine line = new ReceiptLine();
        line.setName("Total");
        line.setValue("12.50 EUR");
        line.setLabel("totalAmount");
        line.setFormat(ReceiptLine.Format.Emphasis);
        line.setMustPrint(true);
        Receipt receipt = new Receipt();
        receipt.setContent(Collections.singletonList(line));
        ReceiptDAO.getInstance().saveReceipt(tenderReference, 1, ReceiptType.CardHolderReceipt, receipt);
    }

    @Test
    public void storedDataComesBack() throws Exception {
        pay("tender-open", 700, null);
        pay("tender-done", 1250, TenderStates.APPROVED);
        receipt("tender-done");
        LogTransaction.logInfo("tender-log", "tender created", "tender-done");

        Payment done = lib.getPaymentByTenderReference("tender-done");
        // Amount is compared by value and currency: 1250 EUR.
        assertEquals(new Amount(1250, "EUR"), done.getAmount());
        assertEquals("order-tender-done", done.getSessionId());
        assertEquals(TenderStates.APPROVED.name(), done.getTenderState());
        // The PSP reference "psp-tender-done" comes back as the payment's tid.
        assertEquals("psp-tender-done", done.getTid());
        boolean listed = false;
        // The open payment may sit anywhere among rows kept from earlier tests, so the loop only
        // asks whether it appears.
        for (Payment p : lib.getPayments()) {
            listed |= "tender-open".equals(p.getTenderReference());
        }
        assertTrue(listed);

        List<Receipt> receipts = lib.getReceipts("tender-done", ReceiptType.CardHolderReceipt);
        assertEquals(1, receipts.size());
        ReceiptLine back = receipts.get(0).getContent().get(0);
        assertEquals("12.50 EUR", back.getValue());
        assertEquals("totalAmount", back.getLabel());
        assertEquals(ReceiptLine.Format.Emphasis, back.getFormat());
        assertTrue(back.getMustPrint());
        // The receipt was saved as a cardholder receipt only, so the merchant type finds nothing.
        assertTrue(lib.getReceipts("tender-done", ReceiptType.MerchantReceipt).isEmpty());

        // A transaction log line reads two spaces, the tag, two spaces, the message and a newline.
        assertTrue(lib.getLogs(LogEvent.LogType.TRANSACTION).contains("  tender-log  tender created\n"));
        // only payments still in progress are to be reversed
        String offline = lib.getOffline();
        // An unfinished payment is listed as "T:" with its tender reference, then "A:".
        assertTrue(offline, offline.contains("T:tender-open A:"));
        assertTrue(offline, !offline.contains("tender-done"));
        assertEquals("1.11p24", lib.getVersion());
    }

    @Test
    public void staffMembersAreKeptByNumberAndPin() throws Exception {
        // The staff calls below pass "token-11", the token stored here.
        new Preferences(context).setToken("token-11");
        lib.addStaffMember(member(1101, "Ann", 1));
        lib.addStaffMember(member(1102, "Bob", 9));
        // A second member with staff number 1101 must fail on the table's constraint.
        try {
            lib.addStaffMember(member(1101, "Other", 1));
            fail("second member with number 1101 added");
        } catch (SQLiteConstraintException e) {
            // the number is taken
        }
        // Bob, with access level 9, is returned as admin over Ann, with level 1.
        assertEquals("Bob", lib.retrieveAdmin().getName());
        assertEquals("Ann", lib.retrieveStaffMember(1101, "token-11").getName());
        // The probe has an empty name, yet the test expects it to be found among the members.
        assertTrue(lib.retrieveStaffMembers().contains(member(1102, "", 9)));

        // The member is looked up by its old number 1101 and gets a new name and access level.
        lib.updateStaffMember(member(1101, "Anna", 2), 1101, "token-11");
        assertEquals("Anna", lib.retrieveStaffMember(1101, "token-11").getName());
        lib.removeStaffMember(1101, "token-11");
        // 1101 was removed and 1199 never added; both must throw StaffMemberNotFoundException.
        for (long pin : new long[] { 1101, 1199 }) {
            try {
                lib.retrieveStaffMember(pin, "token-11");
                fail("member " + pin + " found");
            } catch (StaffMemberNotFoundException e) {
                // removed, or never added
            }
        }
    }

    private static StaffMember member(int number, String name, int accessLevel) {
        StaffMember member = new StaffMember();
        member.setStaffNumber(number);
        member.setName(name);
        member.setAccessLevel(accessLevel);
        // The timestamp follows from the number: member 1101 gets 1101000.
        member.setTimestamp(1000L * number);
        return member;
    }

    @Test
    public void settingsSelectServersAndPspReferencePrinting() throws Exception {
        lib.setServerMode(ServerMode.TEST);
        assertEquals(ServerMode.TEST, lib.getServerMode());
        // TEST mode points registration at "ca-test." and payment at "pal-test.", and LIVE points
        // pos at "pos-live.".
        assertTrue(Constants.getRegistrationUrl().startsWith("https://ca-test."));
        assertTrue(Constants.getPaymentUrl().startsWith("https://pal-test."));
        lib.setServerMode(ServerMode.LIVE);
        assertTrue(Constants.getPosUrl().startsWith("https://pos-live."));

        // the flag the receipt path reads before adding the PSP line to the cardholder receipt
        lib.printPspReference(true);
        assertTrue(new Preferences(context).isPrintPspReference());
    }

    @Test
    public void tableMaintenanceKeepsTheNewestMaxTransactionsAndTheirReceipts() throws Exception {
        // Five approved payments, tender-1 to tender-5 with values 1 to 5, each with one
        // cardholder receipt.
        for (int i = 1; i <= 5; i++) {
            pay("tender-" + i, i, TenderStates.APPROVED);
            receipt("tender-" + i);
        }
        lib.setMaxTransactions(3);
        // runs when the library opens its database
        DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).maintainTables(context);
        List<Payment> kept = lib.getPayments();
        assertEquals(3, kept.size());
        // Payments come back newest first: tender-5, tender-4, tender-3; tender-1 and tender-2 are
        // dropped.
        assertEquals("tender-5", kept.get(0).getTenderReference());
        assertEquals("tender-3", kept.get(2).getTenderReference());
        assertNull(lib.getPaymentByTenderReference("tender-2"));
        // receipts go with their payment
        assertTrue(lib.getReceipts("tender-2", ReceiptType.CardHolderReceipt).isEmpty());
        assertEquals(1, lib.getReceipts("tender-3", ReceiptType.CardHolderReceipt).size());
        // The library is shared across tests, so the default limit of 501 is put back.
        lib.setMaxTransactions(501); // back to the default
    }

    @Test
    public void databaseOfSchemaVersion2IsUpgradedOnOpen() throws Exception {
        // Dropping the cached helper makes the next open read the file rebuilt below instead of
        // the current database.
        JobRig.set(DbHelper.class, "instance", null);
        JobRig.set(DbAdapter.class, "dbHelper", null);
        File file = context.getDatabasePath("database");
        SQLiteDatabase.deleteDatabase(file);
        // version 2: the tables before the columns that the upgrade steps from 3 on add
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The batch and transaction tables are created without this created column.
        String created = ", created TEXT DEFAULT (strftime('%Y-%m-%dT%H:%M:%SZ','now'))";
        old.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_BATCH.getQuery().replace(created, ""));
        old.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_TRANSACTION.getQuery().replace(created, ""));
        old.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_DEVICE_UPDATE.getQuery());
        old.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_DEVICE_CONFIG.getQuery());
        // The payment, known devices and receipt tables lose the columns that later upgrade steps
        // add.
        old.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_PAYMENT.getQuery().replace("tid TEXT, card_type TEXT, processing_state TEXT, ", ""));
        old.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_KNOWNDEVICES.getQuery().replace(
                "device_api_version TEXT, device_type_extra TEXT, device_status INTEGER, device_os_version TEXT, ", ""));
        old.execSQL(CreateTableQueries.DATABASE_CREATE_TABLE_RECEIPT.getQuery().replace("receipt_line_key TEXT, ", ""));
        // Version 2 makes the helper run every upgrade step from 3 up to the current 11.
        old.setVersion(2);
        old.close();
        try {
            assertEquals(11, DbHelper.getInstance(context).getWritableDatabase().getVersion());
            RefundData refund = new RefundData();
            refund.setAmount(300L);
            refund.setCurrency("EUR");
            refund.setStatus(RefundData.Status.PENDING);
            // No refund table was created above, so saving and finding a pending refund shows the
            // upgrade created it.
            RefundDAO.getInstance().save(refund);
            assertEquals(1, RefundDAO.getInstance().findByStatus(RefundData.Status.PENDING).size());
            receipt("tender-upgraded");
            // The receipt table was created without receipt_line_key; reading the label back
            // checks the upgraded table.
            assertEquals("totalAmount", lib.getReceipts("tender-upgraded", ReceiptType.CardHolderReceipt).get(0).getContent().get(0).getLabel());
        } finally {
            // an unopenable database is not left to the next tests
            JobRig.set(DbHelper.class, "instance", null);
            JobRig.set(DbAdapter.class, "dbHelper", null);
            // The helper is dropped and the file deleted even on failure, so later tests open a
            // fresh database.
            SQLiteDatabase.deleteDatabase(file);
        }
    }
}
