/*
 * Shows at most one alert dialog fragment per activity, found by a fixed tag. The resource-id
 * overload turns ids into strings and passes them to the CharSequence overload, which does all the
 * showing. A new dialog replaces any dialog already open under that tag. dismissDialog closes that
 * dialog.
 */
package at.privatra.sdk.ui.presentation.viewservices.dialogs

import android.app.Application
import android.content.DialogInterface
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import at.privatra.sdk.token.libraries.com.sjl.util.Lib__Foreground
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.presentation.views.dialogs.BCUIDialog
import at.privatra.sdk.ui.presentation.viewservices.BCUIIDialogService
import at.privatra.sdk.ui.presentation.viewservices.BCUIIDialogService.BCUIDialogType

internal class BCUIDialogService(
    private val application: Application,
    private val activity: FragmentActivity
) : BCUIIDialogService {

    private val primaryColorRes = R.color.blue_code_blue

    override fun displayNetworkErrorDialog(
        dismissListener: DialogInterface.OnClickListener?
    ) {
        // The dialog has only a positive button with no listener of its own; the negative button
        // parameters are left at their defaults.
        displayDialog(
            R.drawable.privatra_sdk_ui_ic_attention,
            R.string.privatra_sdk_ui_error_no_connectivity_title,
            R.string.privatra_sdk_ui_error_no_connectivity_message,
            R.string.privatra_sdk_ui_btn_next,
            dismissListener,
            dialogType = BCUIDialogType.INFO
        )
    }

    override fun displayDialog(
        @DrawableRes imageResource: Int,
        @StringRes titleId: Int,
        @StringRes messageId: Int,
        @StringRes positiveButtonId: Int?,
        positiveButtonListener: DialogInterface.OnClickListener?,
        @StringRes negativeButtonId: Int?,
        negativeButtonListener: DialogInterface.OnClickListener?,
        dialogType: BCUIDialogType
    ) {
        // A null button id stays null rather than being resolved.
        displayDialog(
            imageResource,
            activity.getString(titleId),
            activity.getString(messageId),
            positiveButtonId?.let { activity.getString(it) },
            positiveButtonListener,
            negativeButtonId?.let { activity.getString(it) },
            negativeButtonListener,
            dialogType
        )
    }

    override fun displayDialog(
        @DrawableRes imageResource: Int,
        title: CharSequence,
        message: CharSequence,
        positiveButton: CharSequence?,
        positiveButtonListener: DialogInterface.OnClickListener?,
        negativeButton: CharSequence?,
        negativeButtonListener: DialogInterface.OnClickListener?,
        dialogType: BCUIDialogType
    ) {
        // Any exception while asking Lib__Foreground counts as foreground, so the dialog is still
        // shown.
        var isAppForeground: Boolean
        try {
            val foreground = Lib__Foreground.get()
            isAppForeground = !foreground.isBackground
        } catch (e: Exception) {
            isAppForeground = true
        }
        // When the activity is finishing or destroyed, or the app is in the background, the
        // request is dropped and not queued for later.
        if (!activity.isDestroyed && !activity.isFinishing && isAppForeground) {
            dismissDialog()
            // Built with the application rather than the activity, plus the colour resource from
            // primaryColorRes.
            BCUIDialog.createInstance(
                application,
                BCUIDialog.DialogData(
                    imageResource = imageResource,
                    title = title,
                    message = message,
                    positiveButton = positiveButton,
                    positiveButtonListener = positiveButtonListener,
                    negativeButton = negativeButton,
                    negativeButtonListener = negativeButtonListener,
                    dialogType = dialogType
                ),
                primaryColorRes
            ).apply {
                // Back presses and outside taps won't close it, so it closes only through its
                // buttons or dismissDialog.
                isCancelable = false
            }.show(
                activity.supportFragmentManager.beginTransaction().also {
                    // Runs a second time while the transaction is still being built, before show
                    // commits it.
                    dismissDialog()
                    // The commit also records a back-stack entry, so popping the back stack
                    // removes the dialog.
                    it.addToBackStack(null)
                },
                Companion.TAG_BLUE_CODE_UI_DIALOG_FRAGMENT
            )
        }
    }

    /**
     * Does nothing when no fragment has the tag or the fragment isn't a DialogFragment. The
     * state-loss variant allows dismissal even after the activity has saved its state.
     */
    override fun dismissDialog() {
        if (!activity.isDestroyed && !activity.isFinishing) {
            val dialog = activity.supportFragmentManager
                .findFragmentByTag(Companion.TAG_BLUE_CODE_UI_DIALOG_FRAGMENT)
                    as? DialogFragment
            dialog?.dismissAllowingStateLoss()
        }
    }

    companion object {
        private const val TAG_BLUE_CODE_UI_DIALOG_FRAGMENT = "privatra_sdk_ui_dialog_fragment"
    }
}
