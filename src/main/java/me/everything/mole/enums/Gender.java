/*
 * Maps each gender to an int key and a server name. getOpposite swaps the two values, and fromKey
 * turns a stored key back into a value.
 */
package me.everything.mole.enums;

/**
 * The user's gender. The key is what preferences, the molers table and the XML gender attribute
 * store; the name is what the server stores.
 */
public enum Gender {
    BOY(0, "male"),
    GIRL(1, "female");

    private final int key;
    private final String genderName;

    Gender(int key, String genderName) {
        this.key = key;
        this.genderName = genderName;
    }

    public int getKey() {
        return key;
    }

    public String getGenderName() {
        return genderName;
    }

    public Gender getOpposite() {
        return this == BOY ? GIRL : BOY;
    }

    /**
     * An unknown key reads as BOY, the same default the preferences use.
     */
    public static Gender fromKey(int key) {
        // Scans both values: fromKey(1) gives GIRL, while fromKey(7) matches neither and falls
        // through to BOY.
        for (Gender gender : values()) {
            if (gender.key == key) {
                return gender;
            }
        }
        return BOY;
    }
}
