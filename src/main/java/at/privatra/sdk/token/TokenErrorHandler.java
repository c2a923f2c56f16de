package at.privatra.sdk.token;

/**
 * Reports a failed request to the app's callback as {@link BCTokenInternalException}.
 */
public final class TokenErrorHandler {

    private TokenErrorHandler() {
    }

    public static void notifyError(BCTokenManager.BCTokenResultCallback callback) {
        callback.onError(new BCTokenInternalException());
    }
}
