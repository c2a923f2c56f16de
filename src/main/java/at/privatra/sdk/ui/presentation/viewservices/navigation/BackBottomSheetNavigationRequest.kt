/*
 * Navigation request object without data for going back in bottom sheets.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

object BackBottomSheetNavigationRequest : NavigationRequest()
