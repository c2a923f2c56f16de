package at.privatra.sdk.ui.presentation.viewservices.navigation

import androidx.fragment.app.Fragment

/**
 * Carries out the navigation that BCUINavigationService reads from the view requests.
 */
interface BCUIINavigationHandler {
    fun navigateBack()
    fun navigateWithClose()
    fun showSubPage(fragment: Fragment)
}
