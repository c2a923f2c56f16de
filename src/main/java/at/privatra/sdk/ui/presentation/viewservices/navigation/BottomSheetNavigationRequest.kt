/*
 * Navigation request that wraps a single BottomSheetModel for the sheet.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

import at.privatra.sdk.ui.business.models.BottomSheetModel

class BottomSheetNavigationRequest(
    val model: BottomSheetModel
) : NavigationRequest()
