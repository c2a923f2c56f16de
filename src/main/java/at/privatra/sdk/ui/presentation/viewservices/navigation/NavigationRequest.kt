/*
 * Sealed root for navigation requests, which lets handlers dispatch on them by type.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

sealed class NavigationRequest
