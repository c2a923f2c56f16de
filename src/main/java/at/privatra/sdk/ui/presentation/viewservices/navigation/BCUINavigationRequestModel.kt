package at.privatra.sdk.ui.presentation.viewservices.navigation

/**
 * A navigation request of the BCUI pages.
 */
abstract class BCUINavigationRequestModel {

    /**
     * Back to the previous page.
     */
    internal object BackNavigationRequest : BCUINavigationRequestModel()
}
