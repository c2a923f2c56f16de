/*
 * Bottom sheet dialog request with an optional title, a dialog model, and two flags that both
 * default to false.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

import at.privatra.sdk.ui.business.models.BCUiDialogModel

class BottomSheetDialogNavigationRequest(
    val title: String?,
    val model: BCUiDialogModel,
    val clearLastBackStackEntry: Boolean = false,
    val allowForAllNavigationHandlers: Boolean = false
) : NavigationRequest()
