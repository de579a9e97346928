/*
 * Holds one device contact as three strings, set once in the constructor and only read afterwards.
 * Moler takes its name and phone from it and writes its fields into a parcel.
 */
package me.everything.mole.database;

/**
 * The address-book entry a moler was matched to: the device contact id, its name and its phone
 * number (digits only, as the server compares them).
 */
public class Contact {

    private String id;
    private String name;
    private String phone;

    public Contact(String id, String name, String phone) {
        this.id = id;
        this.name = name;
        this.phone = phone;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
