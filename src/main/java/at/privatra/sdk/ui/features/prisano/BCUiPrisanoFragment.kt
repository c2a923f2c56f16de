package at.privatra.sdk.ui.features.prisano

import at.privatra.sdk.ui.presentation.viewservices.navigation.BCUiNavigationHandler

/**
 * Main entry point of the Prisano UI flow.
 */
abstract class BCUiPrisanoFragment : BCUiNavigationHandler() {
    /**
     * Callers get only the abstract type; construction is delegated to the internal
     * implementation.
     */
    companion object {
        /**
         * Factory method to instantiate the Prisano UI instance.
         *
         * A loading view provider has to be set, otherwise creating the view fails.
         *
         * @param machine Optional identifier string of a specific machine.
         * @see [at.privatra.sdk.ui.business.provider.ProviderRepository.loadingViewProvider]
         */
        fun createInstance(machine: String? = null): BCUiPrisanoFragment =
            BCUiPrisanoFragmentImpl.createInstance(machine = machine)
    }
}
