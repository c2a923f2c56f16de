package at.privatra.sdk.ui.business.models

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

/**
 * A message dialog: an icon tinted with [iconTintRes], a title, a text and its buttons.
 */
class BCUiDialogModel(
    @DrawableRes val iconRes: Int?,
    @ColorRes val iconTintRes: Int?,
    val title: String?,
    val text: String?,
    val actions: List<ActionModel> = emptyList()
) {
    /**
     * A button of the dialog; [action] runs when it is tapped, after the dialog is closed.
     */
    class ActionModel(val title: String, val type: Type) {
        var action: (() -> Unit)? = null

        enum class Type { PRIMARY, CANCEL, ERROR }
    }
}
