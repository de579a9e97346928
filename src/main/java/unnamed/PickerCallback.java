/*
 * Callback through which the stored-molers check reports whether the list is empty.
 */
package unnamed;

/**
 * Told whether any molers are stored, so it can show the friends picker or the lonely mole screen.
 */
public interface PickerCallback {
    void showFriendsPicker(boolean empty);
}
