package at.privatra.sdk.ui.business.models

/**
 * The wallet state UNLOCKED means that the user has already logged in and payment is possible.
 */
object WalletStateUnlocked : WalletState()
