package at.privatra.sdk.ui.features.dialog

import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.presentation.viewservices.dialog.EventDialogClosed

/**
 * State of a dialog page: the model it shows; a chosen action closes the dialog.
 */
internal class BCUiDialogViewModel(
    private val notificationRepository: NotificationRepository
) : ViewModel() {

    var model: BCUiDialogModel? = null

    /**
     * Tells the other screens that the dialog is done, then runs the action's block.
     */
    fun onAction(action: BCUiDialogModel.ActionModel) {
        notificationRepository.post(EventDialogClosed)
        action.action?.invoke()
    }
}
