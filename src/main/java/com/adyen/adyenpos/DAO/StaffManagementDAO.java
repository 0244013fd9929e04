/*
 * Stores the staff members of the POS in the staff_management table and converts between rows and
 * StaffMember objects through toValues and find. Adding, listing all members and getAdmin run
 * unchecked. Reading one member, updating and removing first pass isAuthorized, which compares the
 * caller's token with the one kept in the app's preferences. A failed check makes update and
 * remove do nothing at all and makes getStaffMember report not found. The single instance comes
 * from getInstance, and each call fetches its own DbAdapter.
 */
package com.adyen.adyenpos.DAO;

import static com.adyen.adyenpos.DAO.util.ColumnNames.*;
import static com.adyen.adyenpos.DAO.util.DatabaseOperationsEnum.*;
import static com.adyen.adyenpos.DAO.util.TableNames.*;

import android.content.ContentValues;
import android.database.Cursor;

import com.adyen.adyenpos.generic.Preferences;
import com.adyen.library.StaffMember;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.exceptions.StaffMemberNotFoundException;
import com.adyen.library.real.LibraryReal;
import com.adyen.util.Text;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton data access for the staff members of this POS. A member is found by its staff number
 * (the PIN); reading one member, changing or removing it needs the app's registration token.
 */
public class StaffManagementDAO {
    /**
     * Created lazily by getInstance.
     */
    private static StaffManagementDAO instance = null;

    protected StaffManagementDAO() {
    }

    /**
     * Synchronized on the class, so concurrent first calls share one instance.
     */
    public synchronized static StaffManagementDAO getInstance() {
        if (StaffManagementDAO.instance == null)
            StaffManagementDAO.instance = new StaffManagementDAO();

        return StaffManagementDAO.instance;
    }

    /** Throws SQLiteConstraintException when the staff number is taken. */
    public void addStaffMember(StaffMember staffMember) {
        DbAdapter.getInstance(WRITE.getValue()).insertRow(KEY_DATABASE_TABLE_STAFF_MANAGEMENT.getTableName(), null, toValues(staffMember));
    }

    public List<StaffMember> getStaffMembers() {
        // All members in ascending staff number order.
        return find(null, null, KEY_STAFF_NUMBER.getColumnName());
    }

    public StaffMember getStaffMember(long staffMemberPin, String authToken) throws StaffMemberNotFoundException {
        // A wrong token yields an empty list and so the same StaffMemberNotFoundException as an
        // unknown PIN; the caller cannot tell the two apart. Because staff_number is the primary
        // key, at most one row matches.
        List<StaffMember> members = isAuthorized(authToken) ? find(KEY_STAFF_NUMBER.getColumnName() + " = ?",
                new String[] { Long.toString(staffMemberPin) }, null) : new ArrayList<StaffMember>();
        if (members.isEmpty()) {
            throw new StaffMemberNotFoundException();
        }
        return members.get(0);
    }

    /** @return the member with the highest access level, or null when there are none */
    public StaffMember getAdmin() {
        // Sorted by access level, highest first. Among equal levels the order is not fixed, so
        // with levels 1, 3 and 3 either level-3 member may be returned. NULL levels sort last in
        // descending order.
        List<StaffMember> members = find(null, null, KEY_STAFF_ACCESS_LEVEL.getColumnName() + " DESC");
        return members.isEmpty() ? null : members.get(0);
    }

    /**
     * The row is found by the old PIN, but the values include the member's own staff number, so an
     * update can renumber the member. A wrong token makes the call silently do nothing.
     */
    public void updateStaffMember(StaffMember staffMember, long staffMemberPin, String authToken) {
        if (isAuthorized(authToken)) {
            DbAdapter.getInstance(WRITE.getValue()).update(KEY_DATABASE_TABLE_STAFF_MANAGEMENT.getTableName(), toValues(staffMember),
                    KEY_STAFF_NUMBER.getColumnName() + " = ?", new String[] { Long.toString(staffMemberPin) });
        }
    }

    public void removeStaffMember(long staffMemberPin, String authToken) {
        // A wrong token leaves the row in place without any signal to the caller.
        if (isAuthorized(authToken)) {
            DbAdapter.getInstance(WRITE.getValue()).delete(KEY_DATABASE_TABLE_STAFF_MANAGEMENT.getTableName(),
                    KEY_STAFF_NUMBER.getColumnName() + " = ?", new String[] { Long.toString(staffMemberPin) });
        }
    }

    /**
     * An empty or missing stored token fails every check, so no authToken, not even an empty one,
     * is accepted before a token exists.
     */
    private static boolean isAuthorized(String authToken) {
        try {
            String token = new Preferences(LibraryReal.getLib().getContext()).getToken();
            return !Text.isEmpty(token) && token.equals(authToken);
        } catch (NotYetRegisteredException e) {
            return false;
        }
    }

    /**
     * Includes staff_number, which insert needs as the key and which lets update change it.
     */
    private static ContentValues toValues(StaffMember staffMember) {
        ContentValues values = new ContentValues();
        values.put(KEY_STAFF_NUMBER.getColumnName(), staffMember.getStaffNumber());
        values.put(KEY_STAFF_NAME.getColumnName(), staffMember.getName());
        values.put(KEY_STAFF_TIMESTAMP.getColumnName(), staffMember.getTimestamp());
        values.put(KEY_STAFF_PHOTO.getColumnName(), staffMember.getPhotoData());
        values.put(KEY_STAFF_ROLE_CODE.getColumnName(), staffMember.getRoleCode());
        values.put(KEY_STAFF_STORE_NUMBER.getColumnName(), staffMember.getStoreNumber());
        values.put(KEY_STAFF_ACCESS_LEVEL.getColumnName(), staffMember.getAccessLevel());
        values.put(KEY_STAFF_SHIFT_NUMBER.getColumnName(), staffMember.getShiftNumber());
        return values;
    }

    /**
     * The query runs outside the try, so a query failure propagates without a cursor to close.
     * Unlike the other DAOs, nothing here is caught. A null orderBy leaves the row order
     * unspecified.
     */
    private List<StaffMember> find(String selection, String[] selectionArgs, String orderBy) {
        List<StaffMember> members = new ArrayList<StaffMember>();
        Cursor cursor = DbAdapter.getInstance(READ.getValue()).query(KEY_DATABASE_TABLE_STAFF_MANAGEMENT.getTableName(), null,
                selection, selectionArgs, null, null, orderBy);
        try {
            if (cursor.moveToFirst()) {
                do {
                    StaffMember member = new StaffMember();
                    member.setStaffNumber(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_STAFF_NUMBER.getColumnName())));
                    member.setName(cursor.getString(cursor.getColumnIndexOrThrow(KEY_STAFF_NAME.getColumnName())));
                    member.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_STAFF_TIMESTAMP.getColumnName())));
                    // Null when the member has no photo stored.
                    member.setPhotoData(cursor.getBlob(cursor.getColumnIndexOrThrow(KEY_STAFF_PHOTO.getColumnName())));
                    member.setRoleCode(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_STAFF_ROLE_CODE.getColumnName())));
                    member.setStoreNumber(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_STAFF_STORE_NUMBER.getColumnName())));
                    member.setAccessLevel(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_STAFF_ACCESS_LEVEL.getColumnName())));
                    member.setShiftNumber(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_STAFF_SHIFT_NUMBER.getColumnName())));
                    members.add(member);
                } while (cursor.moveToNext());
            }
        } finally {
            DbAdapter.getInstance(WRITE.getValue()).closeCursor(cursor);
        }
        return members;
    }
}
