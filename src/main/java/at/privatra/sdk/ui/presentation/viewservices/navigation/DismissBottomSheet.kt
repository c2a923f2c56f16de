/*
 * Request object without data; DismissBottomSheets is its separate plural counterpart.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

object DismissBottomSheet : NavigationRequest()
