/*
 * Shows a dialog that holds only a loading indicator, on the same styled, status-bar-tinted window
 * as the base class. Callers build it with createInstance to set the color. Unlike BCUIDialog, it
 * leaves isCancelable at its default.
 */
package at.privatra.sdk.ui.presentation.views.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.annotation.ColorRes
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.presentation.widgets.BCUILoadingIndicatorView

class BCUIProgressDialog
    : BCUIBaseDialog() {

    private var primaryColorRes = 0

    companion object {
        fun createInstance(@ColorRes primaryColorRes: Int): BCUIProgressDialog {
            val dialog = BCUIProgressDialog()
            dialog.primaryColorRes = primaryColorRes

            return dialog
        }
    }

    override fun onCreateDialog( savedInstanceState: Bundle?) : Dialog {
        val dialog = super.onCreateDialog(savedInstanceState, this.primaryColorRes)

        val view: View = activity!!.layoutInflater.inflate(R.layout.privatra_sdk_ui_dialog_progress, null)

        // The indicator is started here, before the view is set as the dialog's content.
        view.findViewById<BCUILoadingIndicatorView>(R.id.privatra_sdk_ui_dialog_progress_indicator).show()

        dialog.setContentView(view)
        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
