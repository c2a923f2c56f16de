package dk.oblarel.venue.models.rest;

/**
 * Result of a venue API call, delivered on the main thread.
 */
public interface OnGetResponseCallback<T> {
    void onSuccess(T data);

    void onError(Throwable error);
}
