package unnamed;

/**
 * Callback with separate paths for a raw success object, a ResponseData and an error.
 */
public interface ResultListener {
    void onSuccess(Object object);

    void onResponse(ResponseData response);

    void onError(Object object);
}
