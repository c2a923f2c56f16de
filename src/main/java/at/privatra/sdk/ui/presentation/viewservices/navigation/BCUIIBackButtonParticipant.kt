package at.privatra.sdk.ui.presentation.viewservices.navigation

/**
 * A page that may consume the back or close button itself; true when it did.
 */
interface BCUIIBackButtonParticipant {
    fun handleBackButton(): Boolean
    fun handleCloseButton(): Boolean
}
