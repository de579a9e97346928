/*
 * Moler objects come from three sources: Gson for server answers, fromCursor for the local table
 * and the Parcel constructor for intents. List code uses them through WeightedItem: the name and
 * phone come from the contact, the label is the photo uri, the flag is the selection, and pick
 * gives a colour kept per object. Equality by objectId lets a copy from one source match a moler
 * from another.
 */
package me.everything.mole.database;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Random;

import unnamed.RandomValueCache;
import unnamed.WeightedItem;

/**
 * A friend who uses the app. Gson reads objectId, gender (the Gender key) and contact from the
 * syncContacts answer and writes the same three fields when molers are sent to the server; the
 * photo uri, the selection and the colour are local list state, hence transient.
 */
public class Moler implements Parcelable, WeightedItem {

    private String objectId;
    private int gender;
    private Contact contact;

    private transient String photoUri;
    private transient boolean selected;
    /**
     * Every constructor here runs this initializer, so a copy read from a parcel starts with a new
     * cache rather than the original's.
     */
    private transient RandomValueCache colorPicker = new RandomValueCache();

    /**
     * Gson builds molers through this constructor, so the colour cache above is set for them too.
     */
    private Moler() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: objectId, gender, contact
     * id, name, phone, photo uri. A change to one order needs the same change to the other.
     */
    private Moler(Parcel in) {
        objectId = in.readString();
        gender = in.readInt();
        contact = new Contact(in.readString(), in.readString(), in.readString());
        photoUri = in.readString();
    }

    /**
     * Reads the row at the cursor's position; the column names are those of MolerDataStore's
     * molers table.
     */
    public static Moler fromCursor(Cursor cursor) {
        Moler moler = new Moler();
        // getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so the query
        // must select all six columns; the selection is not read and starts false.
        moler.objectId = cursor.getString(cursor.getColumnIndexOrThrow("object_id"));
        moler.gender = cursor.getInt(cursor.getColumnIndexOrThrow("gender"));
        moler.contact = new Contact(cursor.getString(cursor.getColumnIndexOrThrow("id")),
                cursor.getString(cursor.getColumnIndexOrThrow("name")),
                cursor.getString(cursor.getColumnIndexOrThrow("phone")));
        moler.photoUri = cursor.getString(cursor.getColumnIndexOrThrow("photoUri"));
        return moler;
    }

    public Contact getContact() {
        return contact;
    }

    public String getObjectId() {
        return objectId;
    }

    public int getGender() {
        return gender;
    }

    @Override
    public String getName() {
        // Needs a contact: a moler whose contact was never set throws NullPointerException here,
        // in getPhone and in writeToParcel.
        return contact.getName();
    }

    @Override
    public String getPhone() {
        return contact.getPhone();
    }

    /**
     * The contact's photo uri, null when the contact has no photo.
     */
    @Override
    public String getLabel() {
        return photoUri;
    }

    @Override
    public boolean isFlagged() {
        return selected;
    }

    @Override
    public void setFlagged(boolean flagged) {
        selected = flagged;
    }

    @Override
    public boolean isHidden() {
        // Molers are never hidden and always selectable, so every loaded one can be picked.
        return false;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    /**
     * The avatar colour, drawn once and then kept for this moler.
     */
    @Override
    public int pick(Random random) {
        return colorPicker.getRandomValue(random);
    }

    /**
     * Molers are the same person when their server ids match: the friends picker keeps a parcelled
     * copy of the pre-selected moler and must find it again among the loaded ones.
     */
    @Override
    public boolean equals(Object o) {
        // Contact, photo and selection are ignored: two molers with objectId "abc" are equal even
        // if their names differ.
        return o instanceof Moler && objectId != null && objectId.equals(((Moler) o).objectId);
    }

    @Override
    public int hashCode() {
        // Kept in step with equals: equal ids give equal hashes, and a missing id hashes to 0.
        return objectId == null ? 0 : objectId.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The selection is not written: a moler that crosses an intent starts unselected.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objectId);
        dest.writeInt(gender);
        dest.writeString(contact.getId());
        dest.writeString(contact.getName());
        dest.writeString(contact.getPhone());
        dest.writeString(photoUri);
    }

    public static final Parcelable.Creator<Moler> CREATOR = new Parcelable.Creator<Moler>() {
        @Override
        public Moler createFromParcel(Parcel in) {
            return new Moler(in);
        }

        @Override
        public Moler[] newArray(int size) {
            return new Moler[size];
        }
    };
}
