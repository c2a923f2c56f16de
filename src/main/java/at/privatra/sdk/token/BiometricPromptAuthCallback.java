/*
 * Adapts androidx BiometricPrompt results to the FingerprintCallback held by a
 * TokenFingerprintController, using state shared with that controller: the live prompt, the
 * cancelled flag and the callback. Errors and successes clear the controller's prompt reference; a
 * plain failed attempt leaves it, since the prompt stays open for another try.
 */
package at.privatra.sdk.token;

import androidx.biometric.BiometricPrompt;

public final class BiometricPromptAuthCallback extends BiometricPrompt.AuthenticationCallback {
    public final TokenFingerprintController controller;

    public BiometricPromptAuthCallback(TokenFingerprintController controller) {
        this.controller = controller;
    }

    @Override
    public final void onAuthenticationError(int errorCode, CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);
        // A tap on the negative button marks the controller cancelled, so the error raised by that
        // tap is not passed on as an authentication error.
        if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON && controller.biometricPrompt != null){
            controller.cancelled = true;
            controller.biometricPrompt.cancelAuthentication();
        }
        controller.biometricPrompt = null;
        // The cancelled flag is not reset here, so once set it also silences every later error
        // reported to this controller.
        if (!controller.cancelled && controller.callback != null) {
            controller.callback.onError(new BCTokenFingerprintException(errorCode, errString.toString()));
        }
    }

    @Override
    public final void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        if (controller.callback != null) {
            // A rejected attempt carries no message, so the callback gets null.
            controller.callback.onFailed(null);
        }
    }

    @Override
    public final void onAuthenticationSucceeded(final BiometricPrompt.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        controller.biometricPrompt = null;
        if (controller.callback != null) {
            // The stored data is delivered through the controller's static helper rather than
            // passed here; the result object is not read.
            TokenFingerprintController.deliverStoredData(controller, controller.callback);
        }
    }
}
