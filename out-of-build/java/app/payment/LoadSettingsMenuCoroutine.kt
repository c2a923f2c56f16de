/*
 * Fetches the card menu while a progress indicator is shown, then builds settings items from it
 * and opens them in a bottom sheet under the settings title. When no items result, the same title
 * is shown with a network error instead.
 */
package app.payment

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiNetworkError
import at.privatra.sdk.ui.business.models.BottomSheetModel
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewModel
import at.privatra.sdk.ui.features.settings.BCUiSettingsFragment
import at.privatra.sdk.ui.presentation.extensions.isNullOrEmpty
import at.privatra.sdk.ui.presentation.viewservices.navigation.BottomSheetNavigationRequest
import at.privatra.sdk.ui.utils.coroutines.runWithProgress
import kotlinx.coroutines.CoroutineScope

internal suspend fun BCUiPaymentViewModel.loadSettingsMenuCoroutine(coroutineScope: CoroutineScope) {
    val menu = runWithProgress(coroutineScope, progressService?.progressVisible) {
        cardRepository.getCardMenu()
    }
    val settingItems = cardRepository.createSettings(menu)
    if (!settingItems.isNullOrEmpty()) {
        BottomSheetModel(
            headline = context.getString(R.string.bcui_settings_title)
        ).also {
            // The fragment is attached as content before the request is raised, so the sheet opens
            // with the settings list already set.
            it.content = BCUiSettingsFragment.createInstance(settingItems)
            navigationSource.raise(BottomSheetNavigationRequest(it))
        }
    } else {
        openBottomSheetDialog(
            context.getString(R.string.bcui_settings_title),
            BCUiNetworkError
        )
    }
}
