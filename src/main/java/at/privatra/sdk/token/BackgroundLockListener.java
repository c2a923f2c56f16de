/*
 * Locks the token SDK each time the app moves to the background, unless the SDK is still in its
 * SDK_NEW state. Coming back to the foreground does nothing.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.com.sjl.util.Lib__Foreground;

public final class BackgroundLockListener implements Lib__Foreground.Listener{
    public final TokenManagerCore manager;

    public BackgroundLockListener(TokenManagerCore manager) {
        this.manager = manager;
    }

    @Override
    public void onBecameForeground() {

    }

    @Override
    public void onBecameBackground() {
        if (manager.session.getSdkState() != BCSdkState.SDK_NEW) {
            try {
                manager.lock();
                BCLog.e("BCTokenManager", "Successfully locked token sdk when app goes to background.");
            } catch (BCTokenException e) {
                BCLog.e("BCTokenManager", "Failed to lock token sdk when app goes to background.");
            }
        }
    }

}
