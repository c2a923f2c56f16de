/*
 * Adds navigation to the base view model: each navigate method raises one request model on a
 * private BCUIViewRequest, which the view receives through the BCUIIViewRequest type of
 * navigationRequest.
 */
package at.privatra.sdk.ui.presentation.viewmodles

import at.privatra.sdk.ui.presentation.viewservices.navigation.BCUIIViewRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BCUINavigationRequestModel
import at.privatra.sdk.ui.presentation.viewservices.navigation.BCUIViewRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BCUINavigationRequestModel.BackNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.CloseNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.ToCardView
import at.privatra.sdk.ui.presentation.viewservices.navigation.ToMain
import at.privatra.sdk.ui.presentation.viewservices.navigation.ToWebView

abstract class BCUIPageViewModel : BCUIBaseViewModel() {
    private val viewRequest = BCUIViewRequest<BCUINavigationRequestModel>()
    val navigationRequest: BCUIIViewRequest<BCUINavigationRequestModel> = viewRequest

    /**
     * Back, close, main and card requests take no arguments, so each raise passes the same single
     * instance.
     */
    fun navigateBack() {
        viewRequest.raise(BackNavigationRequest)
    }

    fun navigateWithClose() {
        viewRequest.raise(CloseNavigationRequest)
    }

    fun navigateToPinView() {
        viewRequest.raise(ToMain)
    }

    /**
     * The url is passed unchanged inside the ToWebView request.
     */
    fun navigateToWebView(url: String) {
        viewRequest.raise(ToWebView(url))
    }

    fun navigateToCardView() {
        viewRequest.raise(ToCardView)
    }
}
