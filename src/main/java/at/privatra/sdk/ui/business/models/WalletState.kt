package at.privatra.sdk.ui.business.models

/**
 * The wallet state sealed class
 */
sealed class WalletState
