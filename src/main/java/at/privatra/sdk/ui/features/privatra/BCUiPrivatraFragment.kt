package at.privatra.sdk.ui.features.privatra

import at.privatra.sdk.token.BCCardMenuSectionItem
import at.privatra.sdk.ui.presentation.viewservices.navigation.BCUiNavigationHandler

/**
 * Presents the Privatra screen.
 */
abstract class BCUiPrivatraFragment internal constructor() : BCUiNavigationHandler() {

    /**
     * Handles the back press event
     *
     * @return Boolean indicating whether the back press event was handled
     */
    abstract fun onBackPressed(): Boolean

    /**
     * Shows the settings menu, the host's answer to the card header's settings tap
     * (PrivaTraUI.onSettingsButtonTap).
     */
    abstract fun showSettings()

    /**
     * Shows the scanner over the wallet once the camera may be used, the host's answer to the card
     * header's scan tap (PrivaTraUI.onScanButtonTap).
     */
    abstract fun showScan()

    /**
     * The constructor is internal, so outside the SDK this factory is the only way to get an
     * instance.
     */
    companion object {

        /**
         * Creates a [BCUiPrivatraFragment] instance with the required parameters.
         *
         * @param menuItems A list of menu items to display
         * @return the instance of the fragment
         */
        fun createInstance(
            menuItems: List<BCCardMenuSectionItem>? = null
        ): BCUiPrivatraFragment {
            // A null menuItems leaves the fragment without arguments.
            return BCUiPrivatraFragmentImpl.createInstance(menuItems)
        }
    }
}
