/*
 * Message request that shows a dialog built from its model.
 */
package at.privatra.sdk.ui.presentation.viewservices.message

import at.privatra.sdk.ui.business.models.BCUiDialogModel

class DialogRequest(val model: BCUiDialogModel) : MessageRequest()
