/*
 * Builds dialog models and their buttons from string and drawable resources: the button helpers
 * wrap a localized label, a type and an optional click callback into an ActionModel, and the
 * dialog builders combine an error icon, a title, a text and these buttons into a BCUiDialogModel.
 */
package at.privatra.sdk.ui.presentation.extensions

import android.content.Context
import androidx.annotation.StringRes
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.models.BCUiNetworkError
import at.privatra.sdk.ui.business.models.BCUiDialogModel.ActionModel
import at.privatra.sdk.ui.business.models.BCUiDialogModel.ActionModel.Type

/**
 * Returns null if the drawable cannot be loaded, since getDrawableWithTint passes on the nullable
 * result of AppCompatResources.
 */
fun Context.getErrorIcon() = getDrawableWithTint(R.drawable.bcui_ic_error, R.color.privatra_blue)

fun Context.getSuccessIcon() = getDrawableWithTint(R.drawable.bcui_ic_success, R.color.privatra_blue)

fun Context.getCancelButton(onClick: (() -> Unit)? = null): ActionModel = ActionModel(
    getString(R.string.bcui_button_cancel),
    Type.CANCEL
).apply {
    // The callback is stored as is, so a null onClick leaves the action null, while the settings,
    // close and continue buttons always get a non-null lambda that simply does nothing when no
    // callback is given.
    action = onClick
}

fun Context.getSettingsButton(onClick: (() -> Unit)? = null): ActionModel = ActionModel(
    getString(R.string.bcui_button_settings),
    Type.PRIMARY
).apply {
    action = {
        onClick?.invoke()
    }
}

fun Context.getRetryButton(onClick: (() -> Unit)? = null): ActionModel = ActionModel(
    getString(R.string.bcui_button_retry),
    Type.PRIMARY
).apply {
    action = onClick
}

/**
 * Defaults to a primary button; callers that pair it with another primary action pass Type.CANCEL,
 * as the no-machines dialog does.
 */
fun Context.getCloseButton(
    type: Type = Type.PRIMARY,
    onClick: (() -> Unit)? = null
): ActionModel = ActionModel(
    getString(R.string.bcui_button_close),
    type
).apply {
    action = {
        onClick?.invoke()
    }
}

fun Context.getContinueButton(
    onClick: (() -> Unit)? = null
): ActionModel = ActionModel(
    getString(R.string.bcui_button_continue),
    Type.PRIMARY
).apply {
    action = {
        onClick?.invoke()
    }
}

/**
 * Close is shown as a cancel-type button followed by retry; the title and text go through
 * getCustomString so a customer specific string can replace the default, while the button labels
 * use plain getString.
 */
fun getPrisanoErrorNoMachines(
    context: Context,
    onRetry: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null
): BCUiDialogModel =
    BCUiDialogModel(
        iconRes = R.drawable.bcui_ic_error,
        iconTintRes = R.color.privatra_blue,
        title = context.getCustomString(R.string.bcui_prisaNo_error_noMachines_title),
        text = context.getCustomString(R.string.bcui_prisaNo_error_noMachines_message),
        actions = listOf(
            context.getCloseButton(
                onClick = onClose,
                type = BCUiDialogModel.ActionModel.Type.CANCEL,
            ),
            context.getRetryButton(onClick = onRetry)
        )
    )

/**
 * The error as a dialog: a missing connection with its own title and text, any other error with its message.
 * [retry] adds a primary button titled [retryText] beside close; close runs [onActionPassed].
 */
fun BCUiError.toDialogModel(
    context: Context,
    @StringRes retryText: Int = R.string.bcui_button_retry,
    retry: (() -> Unit)? = null,
    onActionPassed: (() -> Unit)? = null
): BCUiDialogModel =
    BCUiDialogModel(
        iconRes = R.drawable.bcui_ic_error,
        iconTintRes = R.color.privatra_blue,
        title = context.getString(if (this is BCUiNetworkError) R.string.bcui_error_noConnectivity_title else R.string.bcui_error_title),
        text = if (this is BCUiNetworkError) context.getString(R.string.bcui_error_noConnectivity_message) else message,
        actions = listOfNotNull(
            context.getCloseButton(type = if (retry == null) Type.PRIMARY else Type.CANCEL, onClick = onActionPassed),
            retry?.let { ActionModel(context.getString(retryText), Type.PRIMARY).apply { action = it } }
        )
    )
