/*
 * Request object without data, distinct from the singular DismissBottomSheet object.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

object DismissBottomSheets : NavigationRequest()
