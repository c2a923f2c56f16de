/*
 * Adapts a token result callback into a plain completion signal for a RegisterClientTask. Both
 * outcomes pass Boolean.TRUE to the parent's callback.
 */
package at.privatra.sdk.token;

public final class LoyaltyResultForwarder implements BCTokenManager.BCTokenResultCallback {

    public final RegisterClientTask parent;

    public LoyaltyResultForwarder(RegisterClientTask parent) {
        this.parent = parent;
    }

    @Override
    public final void onError(BCTokenException exception) {
        // an error is reported as success as well
        BCTokenManager.BCTokenResultCallback innerCallback = parent.callback;
        if (innerCallback != null)
            innerCallback.onResult(Boolean.TRUE);
    }

    @Override
    public final void onResult(Object result) {
        // The parent's callback field is read at each call, so it may be null or may have been
        // replaced since construction.
        BCTokenManager.BCTokenResultCallback innerCallback = parent.callback;
        if (innerCallback != null)
            innerCallback.onResult(Boolean.TRUE);
    }

}
