package at.privatra.sdk.ui.business

import at.privatra.sdk.token.BCSdkState
import at.privatra.sdk.token.BCTokenManager

/**
 * Answers the token checks from the BCTokenManager instance that is fetched once, when this
 * repository is created.
 */
class BCUITokenRepository : BCUIITokenRepository {
    private val tokenManager: BCTokenManager = BCTokenManager.Instance.get()

    override fun isSdkRegistered(): Boolean {
        // True only in the SDK_REGISTERED state; every other state counts as unregistered.
        return tokenManager.state == BCSdkState.SDK_REGISTERED
    }

    override fun isUnlocked(): Boolean {
        return tokenManager.isUnlocked
    }
}
