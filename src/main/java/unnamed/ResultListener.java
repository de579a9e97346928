package unnamed;

/**
 * Callback with separate paths for a raw success object, an EventBase and an error.
 */
public interface ResultListener {
    void onSuccess(Object object);

    void onResponse(EventBase response);

    void onError(Object object);
}
