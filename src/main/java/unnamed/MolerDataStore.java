/*
 * Keeps the app's molers in a local SQLite table behind a process-wide singleton. Callers get the
 * object with getInstance and must call init once with a Context before any other method, because
 * every data method goes through the helper that init creates. saveMolers rewrites the whole table
 * from a server result and attaches photo URIs matched by phone. The lookup, count and listing
 * methods read rows back and turn each one into a Moler through Moler.fromCursor. Read failures
 * are logged and become null, empty or default results rather than exceptions.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.everything.mole.database.Contact;
import me.everything.mole.database.Moler;
import me.everything.mole.exceptions.MolersDataStoreException;

/**
 * Class used as a singleton for saving molers on device.
 */
public class MolerDataStore {

    private static final String TAG = MolerDataStore.class.getSimpleName();

    /**
     * Creates the molers table on first open and, on any version change, drops and recreates it,
     * so stored molers do not survive an upgrade.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // Passes the application context, so the helper does not keep a reference to the
            // caller's context.
            super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "Creating table");
            // Create molers table
            String createTableSql = "create table IF NOT EXISTS "
                    + MOLERS_TABLE + "("
                    + OBJECT_ID_COL + " VARCHAR PRIMARY KEY not null, "
                    + ID_COL + " VARCHAR not null, "
                    + NAME_COL + " VARCHAR not null, "
                    + PHONE_COL + " VARCHAR not null, "
                    + GENDER_COL + " integer not null, "
                    + PHOTO_URI_COL + " VARCHAR);";
            // object_id is the primary key, so each stored moler needs a distinct object id; only
            // the photoUri column may be NULL.
            db.execSQL(createTableSql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            // Dropping before recreating discards all rows; the table is refilled on the next
            // saveMolers.
            db.execSQL("DROP TABLE IF EXISTS " + MOLERS_TABLE);
            onCreate(db);
        }
    }

    private static final String MOLERS_TABLE = "molers";

    private static final String ID_COL = "id";

    private static final String OBJECT_ID_COL = "object_id";

    private static final String NAME_COL = "name";

    private static final String PHONE_COL = "phone";

    private static final String PHOTO_URI_COL = "photoUri";

    private static final String GENDER_COL = "gender";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which wipes
     * the table.
     */
    private static final int DATABASE_VERSION = 3;

    private static final String DATABASE_NAME = "mole.db";

    /**
     * Created lazily by getInstance and shared for the life of the process.
     */
    private static MolerDataStore instance;

    private DatabaseHelper dbHelper;

    /**
     * Replaces the stored molers with the given ones.
     * The photoUri of each moler is taken from the remote contact with the same phone number.
     */
    public void saveMolers (Moler[] molers, List<ParseModels.RemoteContact> remoteContacts) throws MolersDataStoreException {
        Log.d(TAG, "put() received and parsed " + molers.length + " molers");
        Uri contactUri = null;
        SQLiteDatabase db = null;
        // Maps each remote contact's phone to its label as a URI string; remote contacts with an
        // empty label are skipped, and a later contact with the same phone replaces an earlier
        // one.
        Map<String, String> photoUris = new HashMap<>(remoteContacts.size());
        for (ParseModels.RemoteContact c : remoteContacts) {
            String uri = c.getLabel();
            if (StringUtils.isEmpty(uri)) {
                continue;
            }
            contactUri = Uri.parse(uri);
            photoUris.put(c.getPhone(), contactUri.toString());
        }
        try {
            // Opening the transaction before the delete makes the delete and all inserts one unit:
            // if any step throws, setTransactionSuccessful is never reached and endTransaction
            // rolls back, leaving the old rows in place.
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            db.delete(MOLERS_TABLE, null, null);
            for (Moler moler : molers) {
                ContentValues values = new ContentValues();
                Contact contact = moler.getContact();
                values.put(ID_COL, contact.getId());
                values.put(OBJECT_ID_COL, moler.getObjectId());
                values.put(NAME_COL, contact.getName());
                String phone = contact.getPhone();
                // Exact string match on the phone, with no normalising; for example, a contact
                // stored with a country prefix does not match one without it, and a miss stores
                // NULL as the photo URI.
                String photoUri = photoUris.get(phone);
                values.put(PHOTO_URI_COL, photoUri); // Contact photoUri
                values.put(PHONE_COL, phone);
                values.put(GENDER_COL, moler.getGender());
                // SQLiteDatabase.insert returns -1 on failure instead of throwing, so a second
                // moler with an already inserted object id is skipped without ending the save.
                db.insert(MOLERS_TABLE, null, values);
                Log.d(TAG, ">>> [name: " + contact.getName() + " objectId:" + moler.getObjectId() + "] added to db");
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Any failure, including a moler with a null contact, is wrapped so callers handle one
            // checked exception type.
            throw new MolersDataStoreException("[MolersDataStore] putting molers in db error", e);
        } finally {
            if (db != null) {
                // Commits only if setTransactionSuccessful ran; otherwise the delete and inserts
                // are rolled back.
                db.endTransaction();
            }
        }
    }

    /**
     * Returns the moler with the given phone number, or null if there is none.
     */
    public Moler getMolerByPhone(String phone) {
        Cursor molerCursor = null;
        SQLiteDatabase db;
        try {
            db = dbHelper.getReadableDatabase();
            // If several rows share the phone, only the first row the cursor returns is used.
            molerCursor = db.query(MOLERS_TABLE, null, PHONE_COL + "=?", new String[] { phone }, null, null, null);

            if ((molerCursor != null && molerCursor.moveToFirst())) {
                return Moler.fromCursor(molerCursor);
            }

        } catch (SQLiteException e) {
            Log.e(TAG, "Failed querying molers database.", e);
            // The failure is reported to Mint and the method falls through to return null, so
            // callers cannot tell a failed query from a missing moler.
            Mint.logException(e);
        } finally {
            if (molerCursor != null) {
                molerCursor.close();
            }
        }

        return null;
    }

    /**
     * Returns true only if at least one row was deleted, so clearing an already empty table
     * returns false; database errors are not caught here.
     */
    public boolean clearAll () {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int result = db.delete(MOLERS_TABLE, null, null);
        return result > 0;
    }

    /**
     * Double-checked creation: the lock is taken only while the instance is still null, and every
     * later call returns the same object.
     */
    public static MolerDataStore getInstance () {
        if (instance == null) {
            synchronized (MolerDataStore.class) {
                if (instance == null) {
                    instance = new MolerDataStore();
                }
            }
        }
        return instance;
    }

    /**
     * Must be called exactly once before any data method; a second call throws, so an existing
     * helper and its open database are never replaced.
     */
    public void init (Context context) {
        if (dbHelper != null) {
            throw new IllegalStateException("Instance is already initiated!");
        }
        dbHelper = new DatabaseHelper(context.getApplicationContext());
    }

    /** Returns the moler with the given object id, or null if there is none. */
    public Moler getMolerByObjectId (String objectId) {
        Cursor molerCursor = null;
        SQLiteDatabase db;
        try {
            db = dbHelper.getReadableDatabase();
            molerCursor = db.query(MOLERS_TABLE, null, OBJECT_ID_COL + " = ?", new String[]{objectId}, null, null, null);
            // No row for this object id gives null before the cursor is read.
            if ((molerCursor.getCount() == 0)) {
                Log.w(TAG, "getContact(" + objectId + ") was not found");
                return null;
            }
            Log.w(TAG, "getContact(" + objectId + ") found");
            molerCursor.moveToFirst();
            return Moler.fromCursor(molerCursor);
        } catch (SQLiteException e) {
            Log.e(TAG, "Failed looking up for a specific moler.", e);
            Mint.logException(e);
        } finally {
            if (molerCursor != null) {
                molerCursor.close();
            }
        }
        return null;
    }

    /**
     * Starts as true, so a failed count query or an empty cursor also reports the table as empty.
     */
    public boolean isEmpty() {
        Cursor countCursor = null;
        boolean isEmpty = true;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            countCursor = db.rawQuery("SELECT COUNT(*) FROM " +  MOLERS_TABLE, null);
            if (countCursor.moveToFirst()) {
                int count = countCursor.getInt(0);
                isEmpty = (count == 0);
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "Failed querying molers database.", e);
            Mint.logException(e);
        } finally {
            if (countCursor != null) {
                countCursor.close();
            }
        }
        return isEmpty;
    }

    /**
     * Same as queryMolers(true): every stored moler, sorted by name.
     */
    public List<WeightedItem> getAllMolers() {
        return queryMolers(true);
    }

    // Returns all stored molers, ordered by name if requested.
    public List<WeightedItem> queryMolers (boolean orderByName) {
        List<WeightedItem> molers = new ArrayList<>();
        // With null, no ORDER BY is sent and SQLite returns rows in an unspecified order.
        String orderBy = orderByName ? NAME_COL + " ASC" : null;
        Cursor molerCursor = null;
        SQLiteDatabase db;
        try {
            db = dbHelper.getReadableDatabase();
            molerCursor = db.query(MOLERS_TABLE, null, null, null, null, null, orderBy);
            int count = molerCursor.getCount();
            if ((count == 0)) {
                Log.w(TAG, "getAllMolers() not contacts found on device!");
                // An empty table gives an empty list, never null.
                return molers;
            }

            Log.w(TAG, "getAllMolers() found " + count + " molers");
            // Builds one Moler per row, in cursor order.
            for (molerCursor.moveToFirst(); !molerCursor.isAfterLast(); molerCursor.moveToNext()) {
                Moler item = Moler.fromCursor(molerCursor);
                molers.add(item);
            }
            return molers;
        } catch (SQLiteException e) {
            // If reading fails partway through, the method logs the error and returns the molers
            // already added, so the list can be partial.
            Log.e(TAG, "Failed querying molers database.", e);
        } finally {
            if (molerCursor != null) {
                molerCursor.close();
            }
        }
        return molers;
    }

    /**
     * Lets Gson read a JSON object whose "molers" key, the table name, holds the moler array.
     */
    public static class MolersTable {
        @SerializedName(MolerDataStore.MOLERS_TABLE)
        public Moler[] molers;
    }
}
