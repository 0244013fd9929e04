/*
 * Stores diagnostic log events in the log table and reads, filters and deletes them again, through
 * a single shared instance. insert turns a LogEvent into one row, saving the log and event types
 * by their enum names. The find methods filter by log type, and optionally by tender reference or
 * matching keys. They all pass their cursor to readEvents, which rebuilds each LogEvent with
 * valueOf on those names and then closes the cursor. The delete methods remove rows of one type by
 * tender, by exact or older timestamp, or when the linked payment is gone or finished. Each one
 * returns the number of rows removed.
 */
package com.adyen.adyenpos.DAO;

import static com.adyen.adyenpos.DAO.util.ColumnNames.*;
import static com.adyen.adyenpos.DAO.util.DatabaseOperationsEnum.*;
import static com.adyen.adyenpos.DAO.util.TableNames.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.adyen.library.LogEvent;
import com.adyen.services.posregister.TenderStates;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.util.Text;

import java.util.ArrayList;
import java.util.List;

public class LogDAO {
	/**
	 * Tag used for every Android log message from this class.
	 */
	private static final String logTag = "adyen-lib-" + LogDAO.class.getSimpleName();
    /**
     * Lazily created by getInstance; the class keeps no other per-instance state, so one shared
     * object serves every caller.
     */
    private static LogDAO instance = null;
    /**
     * Columns fetched by every find query; readEvents looks each one up by name with
     * getColumnIndexOrThrow, so a column read there but left out of this array makes the read
     * throw.
     */
    private final static String[] logColumns = new String[] { KEY_UNIQUE_TERMINAL_ID.getColumnName(), KEY_TENDER_REFERENCE.getColumnName(), KEY_LOG_TYPE.getColumnName(), KEY_LOG_TAG.getColumnName(), KEY_LOG_EVENT_TYPE.getColumnName(),
            KEY_LOG_TIMESTAMP.getColumnName(), KEY_LOG_COMPONENT.getColumnName(), KEY_LOG_COMPONENT_DETAIL.getColumnName(), KEY_LOG_KEY1.getColumnName(), KEY_LOG_KEY2.getColumnName(), KEY_LOG_KEY3.getColumnName(), KEY_LOG_DATA.getColumnName() };

    /**
     * Protected rather than private, so callers outside the package and its subclasses must go
     * through getInstance.
     */
    protected LogDAO() {
    }

    /**
     * Synchronized so two threads calling this at once cannot each create an instance.
     */
    public synchronized static LogDAO getInstance() {
        if (LogDAO.instance == null)
            LogDAO.instance = new LogDAO();

        return LogDAO.instance;
    }

    /**
     * 
     * @param log
     *            The diagnose entry to store
     * @return true if the log was inserted into the db.
     */
    public boolean insert(LogEvent log) {
        ContentValues values = new ContentValues();
        // An empty or null terminal id is left out of the row instead of being stored as an empty
        // string.
        if (!Text.isEmpty(log.getUniqueTerminalId()))
            values.put(KEY_UNIQUE_TERMINAL_ID.getColumnName(), log.getUniqueTerminalId());
        values.put(KEY_TENDER_REFERENCE.getColumnName(), log.getTenderReference());
        values.put(KEY_LOG_TAG.getColumnName(), log.getTag());
        // Types are stored by name() so readEvents can turn them back with valueOf; a null type is
        // simply left out, and readEvents then leaves that field unset.
        if (log.getLogType() != null)
            values.put(KEY_LOG_TYPE.getColumnName(), log.getLogType().name());
        if (log.getEventType() != null)
            values.put(KEY_LOG_EVENT_TYPE.getColumnName(), log.getEventType().name());
        values.put(KEY_LOG_TIMESTAMP.getColumnName(), log.getTimestamp());
        values.put(KEY_LOG_COMPONENT.getColumnName(), log.getComponent());
        values.put(KEY_LOG_COMPONENT_DETAIL.getColumnName(), log.getComponentDetail());
        values.put(KEY_LOG_KEY1.getColumnName(), log.getKey1());
        values.put(KEY_LOG_KEY2.getColumnName(), log.getKey2());
        values.put(KEY_LOG_KEY3.getColumnName(), log.getKey3());
        values.put(KEY_LOG_DATA.getColumnName(), log.getData());
        boolean isSaved = false;

        try  {
            // The adapter is released only after a successful insert; a SQLException skips both
            // that release and the success flag, so the method returns false.
            DbAdapter.getInstance(WRITE.getValue()).insertRow(KEY_DATABASE_TABLE_LOG.getTableName(), null, values);
            DbAdapter.getInstance(WRITE.getValue()).release();
            isSaved = true;
            Log.i(logTag, "log inserted into the database");
        } catch (SQLException e) {
            Log.e(logTag, "store refund failed: ", e);
        }

        return isSaved;

    }

    /**
     * gets the specific type of logs.
     * 
     * @param type
     *            The log type to load.
     * @return log entries
     */
    public List<LogEvent> findByType(String type) {
        return findByType(type, null);
    }

    /**
     * gets the specific type of logs by tender reference.
     * 
     * @param tenderReference
     *            The tender reference
     * @param type
     *            The log type to load.
     * @return events.
     */
    public List<LogEvent> findByTenderAndType(String tenderReference, String type) {
        return findByTenderAndType(tenderReference, type, null);
    }

    /**
     * gets the specific type of logs
     * 
     * @param type
     *            The log type to load.
     * @param limit
     *            Limits the number of rows
     * @return events
     */
    public List<LogEvent> findByType(String type, Integer limit) {
        // No ORDER BY direction is given, so SQL sorts timestamps ascending and the limit keeps
        // the oldest rows: with 20 matching rows and limit 5, the 5 earliest are returned. A null
        // limit returns every row.
        Cursor cursor = DbAdapter.getInstance(READ.getValue()).queryDistinct(false, KEY_DATABASE_TABLE_LOG.getTableName(), logColumns,
                String.format("%s =?", KEY_LOG_TYPE.getColumnName()), new String[] { type }, null, null, KEY_LOG_TIMESTAMP.getColumnName(), limit != null ? limit.toString() : null);
        return readEvents(cursor);
    }

    /**
     * gets the specific type of logs per tender reference
     * 
     * @param tenderReference
     *            The tender reference
     * @param limit
     *            Limits the number of rows
     * @param type
     *            The log type to load.
     * @return events
     */
    public List<LogEvent> findByTenderAndType(String tenderReference, String type, Integer limit) {
        // Both the tender reference and the type must match exactly, bound in that order to the
        // two placeholders; results are oldest first, as in findByType.
        Cursor cursor = DbAdapter.getInstance(READ.getValue()).queryDistinct(false, KEY_DATABASE_TABLE_LOG.getTableName(), logColumns,
                String.format("%s =? and %s =?", KEY_TENDER_REFERENCE.getColumnName(), KEY_LOG_TYPE.getColumnName()), new String[] { tenderReference, type }, null, null,
                KEY_LOG_TIMESTAMP.getColumnName(), limit != null ? limit.toString() : null);
        return readEvents(cursor);
    }

    /**
     * gets the specific type of logs for all tender references
     * 
     * @param logType
     *            The log type to find
     * @param limit
     *            Limits the number of rows
     * @return events
     */
    public List<LogEvent> findRecentByType(String logType, Integer limit) {
        // Same query as findByType(type, limit), but newest first, so the limit keeps the most recent rows.
        Cursor cursor = DbAdapter.getInstance(READ.getValue()).queryDistinct(false, KEY_DATABASE_TABLE_LOG.getTableName(), logColumns,
                String.format("%s =?", KEY_LOG_TYPE.getColumnName()), new String[] { logType }, null, null, KEY_LOG_TIMESTAMP.getColumnName() + " DESC", limit != null ? limit.toString() : null);
        return readEvents(cursor);
    }

    /**
     * Reads every row of the cursor into a LogEvent in cursor order and returns an empty list when
     * the cursor has no rows; the cursor is always closed before returning.
     */
    private List<LogEvent> readEvents(Cursor cursor) {
        List<LogEvent> logEventList = new ArrayList<LogEvent>();
        if (cursor.moveToFirst()) {
            do {
                LogEvent log = new LogEvent().setTag(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LOG_TAG.getColumnName())))
                        .setUniqueTerminalId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_UNIQUE_TERMINAL_ID.getColumnName()))).setTenderReference(cursor.getString(cursor.getColumnIndexOrThrow(KEY_TENDER_REFERENCE.getColumnName())))
                        .setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_LOG_TIMESTAMP.getColumnName())))
                        .setComponent(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LOG_COMPONENT.getColumnName())))
                        .setComponentDetail(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LOG_COMPONENT_DETAIL.getColumnName())))
                        .setKey1(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LOG_KEY1.getColumnName()))).setKey2(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LOG_KEY2.getColumnName())))
                        .setKey3(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LOG_KEY3.getColumnName()))).setData(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LOG_DATA.getColumnName())));
                // A null or empty type column leaves the log type unset. Any other value must be
                // the name of a LogType constant, which holds for rows written by insert.
                String type = cursor.getString(cursor.getColumnIndexOrThrow(KEY_LOG_TYPE.getColumnName()));
                if (!Text.isEmpty(type))
                    log.setLogType(LogEvent.LogType.valueOf(type));
                // The same variable is reused for the event type, read the same way.
                type = cursor.getString(cursor.getColumnIndexOrThrow(KEY_LOG_EVENT_TYPE.getColumnName()));
                if (!Text.isEmpty(type))
                    log.setEventType(DiagnoseSyncRequest.EventType.valueOf(type));
                logEventList.add(log);
            } while (cursor.moveToNext());
        }
        DbAdapter.getInstance(WRITE.getValue()).closeCursor(cursor);
        return logEventList;
    }

    /**
     * Deletes all entries of completed transactions
     * 
     * @return the number of rows affected
     */
    public int deleteCompletedTransactions() {
        // Matches TRANSACTION logs whose tender reference either has no row in the payment table
        // or has a payment in one of three final states. For example, a log for T1 with an
        // APPROVED payment is deleted, and a log for T3 with no payment row is deleted. A log for
        // T2 whose payment is in any other state is kept.
        String whereClause = String.format(
                "%s = ? and (%s not in (select %s from %s) OR %s in (select %s from %s where %s in (?,?,?)))",
                KEY_LOG_TYPE.getColumnName(), KEY_TENDER_REFERENCE.getColumnName(),
                KEY_TENDER_REFERENCE.getColumnName(), KEY_DATABASE_TABLE_PAYMENT.getTableName(),
                KEY_TENDER_REFERENCE.getColumnName(), KEY_TENDER_REFERENCE.getColumnName(), KEY_DATABASE_TABLE_PAYMENT.getTableName(), KEY_STATE.getColumnName()
        );
        // Order must follow the placeholders: the log type first, then the three states for the IN
        // list.
        String[] selectionArgs = new String[] { LogEvent.LogType.TRANSACTION.name(), TenderStates.APPROVED.name(), TenderStates.DECLINED.name(),
                TenderStates.CANCELLED.name() };

        return DbAdapter.getInstance(WRITE.getValue()).delete(KEY_DATABASE_TABLE_LOG.getTableName(), whereClause, selectionArgs);
    }

    /**
     * Deletes every log of the given type for one tender reference and returns how many rows went.
     */
    public int deleteByTenderAndType(String tenderReference, String type) {
        return DbAdapter.getInstance(WRITE.getValue()).delete(KEY_DATABASE_TABLE_LOG.getTableName(),
                String.format("%s =? and %s =?", KEY_TENDER_REFERENCE.getColumnName(), KEY_LOG_TYPE.getColumnName()), new String[] { tenderReference, type });
    }

    /**
     * Matches the timestamp exactly; timestamp must not be null, since Long.toString unboxes it.
     */
    public int deleteByTimestampAndType(Long timestamp, String type) {
        return DbAdapter.getInstance(WRITE.getValue()).delete(KEY_DATABASE_TABLE_LOG.getTableName(),
                String.format("%s =? and %s =?", KEY_LOG_TIMESTAMP.getColumnName(), KEY_LOG_TYPE.getColumnName()), new String[] { Long.toString(timestamp), type });
    }

    /**
     * The comparison is strict, so a row whose timestamp equals the cutoff is kept; for example,
     * cutoff 1000 deletes rows at 999 but not at 1000.
     */
    public int deleteOlderThanByType(Long timestamp, String type) {
        return DbAdapter.getInstance(WRITE.getValue()).delete(KEY_DATABASE_TABLE_LOG.getTableName(),
                String.format("%s < ? and %s =?", KEY_LOG_TIMESTAMP.getColumnName(), KEY_LOG_TYPE.getColumnName()), new String[] { Long.toString(timestamp), type });
    }

    /**
     * Finds events of the trigger's type recorded strictly after timestamp that either share all
     * three keys with the trigger or share key2 and data. For example, for a trigger with keys A,
     * B, C and data D, a later row with keys X, B, Z and data D matches through the second branch.
     * The trigger must have a log type, because name() is called on it. No order is requested, so
     * rows come back in whatever order the query yields.
     */
    public List<LogEvent> findFollowingEvents(LogEvent triggeringEvent, long timestamp) {
        return readEvents(DbAdapter.getInstance(READ.getValue()).queryDistinct(
                false, KEY_DATABASE_TABLE_LOG.getTableName(), logColumns,
                String.format("%s =? and %s > ? and ((%s =? and %s =? and %s =?) OR (%s =? and %s =?))",
                        KEY_LOG_TYPE.getColumnName(), KEY_LOG_TIMESTAMP.getColumnName(),
                        KEY_LOG_KEY1.getColumnName(), KEY_LOG_KEY2.getColumnName(), KEY_LOG_KEY3.getColumnName(),
                        KEY_LOG_KEY2.getColumnName(), KEY_LOG_DATA.getColumnName()),
                new String[] { triggeringEvent.getLogType().name(),
                        Long.toString(timestamp),
                        triggeringEvent.getKey1(), triggeringEvent.getKey2(), triggeringEvent.getKey3(),
                        triggeringEvent.getKey2(), triggeringEvent.getData() },
                null, null, null, null));
    }

}
