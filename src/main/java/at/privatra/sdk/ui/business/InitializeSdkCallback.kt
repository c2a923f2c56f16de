package at.privatra.sdk.ui.business

import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenManager
import timber.log.Timber

/**
 * The reset callback the token SDK gets at initialisation; PinRepository registers its own
 * handler once it runs, so this one only logs.
 */
internal class InitializeSdkCallback : BCTokenManager.BCTokenResetCallback {

    override fun onReset() {
        Timber.d("Token SDK reset")
    }

    override fun onResetInvalidKeystore() {
        Timber.d("Token SDK reset, invalid key store")
    }

    override fun onError(exception: BCTokenException) {
        Timber.e(exception)
    }
}
