package at.privatra.sdk.ui.business.models

/**
 * The wallet state LOCKED means, the user has not yet logged in again and payment is not possible.
 *
 * @param cardId The cardId of the card for the initial payment
 * @param cancellable The boolean value if the user can cancel
 */
data class WalletStateLocked(
    val cardId: String? = null,
    val cancellable: Boolean = false
) : WalletState()
