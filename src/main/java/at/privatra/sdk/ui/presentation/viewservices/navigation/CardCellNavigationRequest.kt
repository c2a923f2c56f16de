/*
 * Navigation request that carries only the identifier of one card.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

class CardCellNavigationRequest(
    val cardId: String
) : NavigationRequest()
