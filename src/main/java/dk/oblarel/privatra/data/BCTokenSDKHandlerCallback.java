/*
 * Receives the asynchronous outcome of a BCTokenSDKHandler operation, either a result or the SDK's
 * exception.
 */
package dk.oblarel.privatra.data;

import at.privatra.sdk.token.BCTokenException;

public interface BCTokenSDKHandlerCallback<T> {

    void onResult(T result);

    void onError(BCTokenException exception);
}
