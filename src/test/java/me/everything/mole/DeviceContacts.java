/*
 * Serves a fixed contact list from static rows to every query on the contacts authority, ignoring
 * the uri, the selection and the sort order. set stores the rows and registers the provider. query
 * looks up each requested column name in COLUMNS to pick the matching value from a contact.
 * Inserts, updates and deletes change nothing.
 */
package me.everything.mole;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

/**
 * The phone's address book, which Robolectric lacks: answers the contacts authority with rows of
 * {contact id, name, number, photo uri}, in the columns each query asks for.
 */
public class DeviceContacts extends ContentProvider {

    /**
     * The position of each name here is the index of its value in a contact row.
     */
    private static final List<String> COLUMNS = Arrays.asList(ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.DATA1, ContactsContract.Data.PHOTO_URI);

    /**
     * Static, so the rows set by a test reach whichever provider instance Robolectric creates;
     * empty until set is called.
     */
    private static String[][] rows = new String[0][];

    /** Puts these contacts on the phone. */
    public static void set(String[]... contacts) {
        rows = contacts;
        // Registration happens on each call, after the rows are stored, so the provider answers
        // with the new rows.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // A null projection means all four columns, in COLUMNS order.
        String[] asked = projection != null ? projection : COLUMNS.toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(asked);
        for (String[] contact : rows) {
            Object[] row = new Object[asked.length];
            for (int i = 0; i < asked.length; i++) {
                int column = COLUMNS.indexOf(asked[i]);
                // Unknown columns and contacts shorter than four entries give null. For example,
                // projection {DISPLAY_NAME, _ID} on {"1", "Ann", "+15550100000"} gives {"Ann",
                // null}.
                row[i] = column >= 0 && column < contact.length ? contact[column] : null;
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
