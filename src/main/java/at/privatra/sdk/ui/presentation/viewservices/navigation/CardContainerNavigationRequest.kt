/*
 * Navigation request object without data; every use shares one instance.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

object CardContainerNavigationRequest : NavigationRequest()
