/*
 * Turns the token manager's callback-based getCards into a suspend function by handing its
 * callback to awaitCallback and returning what that yields.
 */
package at.privatra.sdk.ui.business.token

import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.utils.coroutines.awaitCallback

internal class TokenSdkWrapperImpl(private val tokenManager: BCTokenManager) :
    TokenSdkWrapper, KoinComponent {
    override suspend fun getCards() =
        awaitCallback { callback -> tokenManager.getCards(callback) }

}
