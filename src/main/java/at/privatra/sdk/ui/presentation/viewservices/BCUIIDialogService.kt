package at.privatra.sdk.ui.presentation.viewservices

import android.content.DialogInterface

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import at.privatra.sdk.ui.R

/**
 * View Service providing (simple) Dialogs.
 */
interface BCUIIDialogService {
    /**
     * Default color resource id that implementers may override to change the primary color.
     */
    fun getPrimaryColorRes(): Int = R.color.blue_code_blue

    /**
     * Type of Dialog to show
     */
    enum class BCUIDialogType {
        /**
         * Passed as dialogType to both displayDialog overloads. Neither overload has a default for
         * it, so every caller must pick INFO or ERROR.
         */
        INFO,
        /**
         * Callers choose ERROR for failures. The interface leaves any visual difference between
         * the two types to the implementation.
         */
        ERROR
    }

    /**
     * Display a simple Dialog with OK/Cancel like buttons
     * @param imageResource The image resource id to be shown
     * @param titleId Resource id of the title message
     * @param messageId Resource id of the main message
     * @param positiveButtonId Text of Positive Button. Pass null to not show this button
     * @param positiveButtonListener Listener to be informed when positive Button got clicked
     * @param negativeButtonId Text of negative Button. Pass null to not show this button
     * @param negativeButtonListener Listener to be informed when negative Button got clicked
     * @param dialogType The type of dialog (info or error)
     */
    fun displayDialog(@DrawableRes imageResource: Int, @StringRes titleId: Int, @StringRes messageId: Int,
                      @StringRes positiveButtonId: Int? = null, positiveButtonListener: DialogInterface.OnClickListener? = null,
                      @StringRes negativeButtonId: Int? = null, negativeButtonListener: DialogInterface.OnClickListener? = null,
                      dialogType: BCUIDialogType)

    /**
     * Display a simple Dialog with OK/Cancel like buttons
     * @param imageResource The image resource id to be shown
     * @param title Text of the title message
     * @param message Text of the main message
     * @param positiveButton Text of Positive Button. Pass null to not show this button
     * @param positiveButtonListener Listener to be informed when positive Button got clicked
     * @param negativeButton Text of negative Button. Pass null to not show this button
     * @param negativeButtonListener Listener to be informed when negative Button got clicked
     * @param dialogType The type of dialog (info or error)
     */
    fun displayDialog(@DrawableRes imageResource: Int, title: CharSequence, message: CharSequence,
                      positiveButton: CharSequence? = null, positiveButtonListener: DialogInterface.OnClickListener? = null,
                      negativeButton: CharSequence? = null, negativeButtonListener: DialogInterface.OnClickListener? = null,
                      dialogType: BCUIDialogType)

    /**
     * Shows an info Dialog that the network is currently not available. This could be a dead zone or no network permission was granted
     * @param dismissListener Listener to be informed when dialog got dismissed, usually by touching "OK"
     */
    fun displayNetworkErrorDialog(dismissListener: DialogInterface.OnClickListener? = null)

    /**
     * Dismiss any dialog
     */
    fun dismissDialog()
}
