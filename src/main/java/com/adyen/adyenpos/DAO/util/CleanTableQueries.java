package com.adyen.adyenpos.DAO.util;

/**
 * Run by DbAdapter.maintainTables: keeps the newest payments (the %d is one less than the maximum
 * count, as setMaxTransactions stores it) and drops receipts and refunds whose payment is gone.
 */
public enum CleanTableQueries {
    DATABASE_MAINTAIN_TABLE_PAYMENT("DELETE FROM payment WHERE _id NOT IN (SELECT _id FROM payment ORDER BY _id DESC LIMIT %d + 1)"),
    DATABASE_MAINTAIN_TABLE_RECEIPT("DELETE FROM receipt WHERE tender_reference NOT IN (SELECT tender_reference FROM payment WHERE tender_reference IS NOT NULL)"),
    DATABASE_MAINTAIN_TABLE_REFUND("DELETE FROM refund WHERE tender_reference NOT IN (SELECT tender_reference FROM payment WHERE tender_reference IS NOT NULL)");

    private final String query;

    CleanTableQueries(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }
}
