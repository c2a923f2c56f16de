/*
 * Builds the settings menu from the card repository and raises one of two bottom-sheet navigation
 * requests: an error dialog when the menu is null or empty, otherwise a sheet hosting a settings
 * fragment built from that menu.
 */
package app.pin

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiNetworkError
import at.privatra.sdk.ui.business.models.BottomSheetModel
import at.privatra.sdk.ui.features.pin.BCUiPinViewModel
import at.privatra.sdk.ui.features.settings.BCUiSettingsFragment
import at.privatra.sdk.ui.presentation.extensions.isNullOrEmpty
import at.privatra.sdk.ui.presentation.extensions.toDialogModel
import at.privatra.sdk.ui.presentation.viewservices.navigation.BottomSheetDialogNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BottomSheetNavigationRequest

suspend fun BCUiPinViewModel.loadSettingsSheet() {
        // The result of getCardMenu is passed straight into createSettings, so both repository
        // calls run in that order on every invocation.
        val settingsMenu = cardRepository.createSettings(cardRepository.getCardMenu())

        if (settingsMenu.isNullOrEmpty()) {
            navigationRequestImpl.raise(
                BottomSheetDialogNavigationRequest(
                    title = application.getString(R.string.bcui_settings_title),
                    dialog = BCUiNetworkError.toDialogModel(application) { setupCard() },
                )
            )
        } else {
            navigationRequestImpl.raise(
                BottomSheetNavigationRequest(
                    BottomSheetModel(
                        title = application.getString(R.string.bcui_settings_title),
                    ).apply {
                        content = BCUiSettingsFragment.createInstance(settingsMenu)
                    }
                )
            )
        }
}
