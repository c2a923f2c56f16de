/*
 * Shows or hides a single non-cancelable progress dialog, found by tag. The presence of that
 * tagged fragment is the only state, and both reads and writes of progressVisible check it.
 */
package at.privatra.sdk.ui.presentation.viewservices.dialogs

import androidx.annotation.ColorRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.presentation.views.dialogs.BCUIProgressDialog
import at.privatra.sdk.ui.presentation.viewservices.BCUIIProgressService

internal class BCUIProgressService(
    private val activity: FragmentActivity
) : BCUIIProgressService {

    @ColorRes
    fun getPrimaryColorRes(): Int {
        return R.color.blue_code_blue
    }

    /**
     * The setter acts only on a change, so setting true twice still leaves one dialog.
     */
    override var progressVisible: Boolean
        get() = hasProgressDialog()
        set(value) {
            if (!hasProgressDialog() && value) {
                showProgressDialog()
            } else if (hasProgressDialog() && !value) {
                dismissProgressDialog()
            }
        }

    private fun showProgressDialog() {
        if (!activity.isDestroyed && !activity.isFinishing) {
            // showNow commits at once, so hasProgressDialog returns true right after, and a quick
            // second set(true) can't add a duplicate.
            BCUIProgressDialog.createInstance(getPrimaryColorRes()).apply {
                isCancelable = false
            }.showNow(
                activity.supportFragmentManager,
                Companion.TAG_BLUE_CODE_UI_PROGRESS_DIALOG_FRAGMENT
            )
        }
    }

    private fun dismissProgressDialog() {
        if (!activity.isDestroyed && !activity.isFinishing) {
            val dialog = activity.supportFragmentManager
                .findFragmentByTag(Companion.TAG_BLUE_CODE_UI_PROGRESS_DIALOG_FRAGMENT)
                    as? DialogFragment
            dialog?.dismissAllowingStateLoss()
        }
    }

    /**
     * Unlike show and dismiss, this doesn't check the activity's state.
     */
    private fun hasProgressDialog(): Boolean {
        return activity.supportFragmentManager.findFragmentByTag(
            Companion.TAG_BLUE_CODE_UI_PROGRESS_DIALOG_FRAGMENT
        ) != null
    }

    companion object {
        private const val TAG_BLUE_CODE_UI_PROGRESS_DIALOG_FRAGMENT =
            "privatra_sdk_ui_progress_dialog_fragment"
    }
}
