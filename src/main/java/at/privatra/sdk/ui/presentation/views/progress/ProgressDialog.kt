/*
 * Creates a plain dialog whose content is a bare ProgressBar, with a transparent window background
 * so only the spinner shows.
 */
package at.privatra.sdk.ui.presentation.views.progress

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment

/**
 * The SDK's blocking progress: a spinner over a transparent dialog.
 */
class ProgressDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        Dialog(requireContext()).apply {
            setContentView(ProgressBar(context))
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

    companion object {
        /**
         * Each call returns a new, unshown fragment.
         */
        fun createInstance(): DialogFragment = ProgressDialog()
    }
}
