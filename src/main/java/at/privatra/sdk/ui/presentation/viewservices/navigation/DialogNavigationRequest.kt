/*
 * Navigation request carrying only a dialog model, like DialogRequest does.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

import at.privatra.sdk.ui.business.models.BCUiDialogModel

class DialogNavigationRequest(val model: BCUiDialogModel) : NavigationRequest()
