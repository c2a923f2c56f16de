/*
 * Relays the platform's fingerprint authentication events to the owning controller's
 * FingerprintCallback. The callback field is read on each event, so a null callback silently drops
 * that event. The terminal events, error and success, clear the controller's cancellation signal.
 * Failure and help events leave it set, since authentication continues after them. On success, the
 * controller delivers its stored data to the callback.
 */
package at.privatra.sdk.token;

import android.hardware.fingerprint.FingerprintManager;

/**
 * Callback for {@link FingerprintManager} that forwards fingerprint
 * authentication events to the callback of the owning controller.
 */
public final class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {
    public final TokenFingerprintController owner;

    public FingerprintAuthCallback(TokenFingerprintController owner) {
        this.owner = owner;
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // The signal is cleared before the cancelled check, so even a suppressed error releases
        // it.
        this.owner.cancellationSignal = null;
        // errors after a cancellation are not reported
        if (this.owner.cancelled) {
            return;
        }

        FingerprintCallback currentCallback = this.owner.callback;
        if (currentCallback != null) {
            currentCallback.onError(new BCTokenFingerprintException(errorCode, errString.toString()));
        }
    }

    @Override
    public void onAuthenticationFailed() {
        FingerprintCallback currentCallback = this.owner.callback;
        if (currentCallback != null) {
            // A rejected fingerprint reaches onFailed with a null message. Help events pass their
            // text instead.
            currentCallback.onFailed(null);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        FingerprintCallback currentCallback = this.owner.callback;
        if (currentCallback != null) {
            currentCallback.onFailed(helpString.toString());
        }
    }

    @Override
    public void onAuthenticationSucceeded(
            FingerprintManager.AuthenticationResult result) {
        this.owner.cancellationSignal = null;

        FingerprintCallback currentCallback = this.owner.callback;
        if (currentCallback != null) {
            TokenFingerprintController.deliverStoredData(this.owner, currentCallback);
        }
    }
}
