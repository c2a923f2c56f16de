/*
 * Stateless singleton request model; every use shares one instance.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

internal object ShowLogTrafficJamDialog: BCUINavigationRequestModel()
