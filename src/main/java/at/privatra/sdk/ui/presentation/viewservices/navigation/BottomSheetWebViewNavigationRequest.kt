/*
 * Web view bottom sheet request with a required URL and an optional title; its three flags default
 * to false, false and true.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

class BottomSheetWebViewNavigationRequest(
    val title: String?,
    val url: String,
    val useVasWebView: Boolean = false,
    val hideTitle: Boolean = false,
    val openedFromMainVas: Boolean = true
) : NavigationRequest()
