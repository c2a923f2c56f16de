/*
 * Request model holding one URL, fixed at construction, compared by identity.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

internal class ToWebView(
    val url: String
) : BCUINavigationRequestModel()
