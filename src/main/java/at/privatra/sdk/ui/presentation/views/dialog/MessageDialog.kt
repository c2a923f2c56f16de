/*
 * Builds an AlertDialog from the model passed to createInstance, with a vertical column of
 * buttons. Each button dismisses the dialog and then runs its action.
 */
package at.privatra.sdk.ui.presentation.views.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import at.privatra.sdk.ui.business.models.BCUiDialogModel

/**
 * Shows a [BCUiDialogModel]: its icon, title and text, and one button per action.
 */
class MessageDialog : DialogFragment() {

    /**
     * Set only by createInstance and not kept in arguments, so it is null after the fragment is
     * recreated.
     */
    private var model: BCUiDialogModel? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without a model, a plain dialog is returned and dismissed at once rather than shown
        // empty.
        val model = model ?: return super.onCreateDialog(savedInstanceState).also { dismissAllowingStateLoss() }
        val buttons = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        model.actions.forEach { action ->
            buttons.addView(Button(requireContext()).apply {
                text = action.title
                setOnClickListener {
                    // Dismissing first means a button with a null action still closes the dialog.
                    dismiss()
                    action.action?.invoke()
                }
            })
        }
        return AlertDialog.Builder(requireContext())
            .setTitle(model.title)
            .setMessage(model.text)
            .setView(buttons)
            .apply {
                model.iconRes?.let { icon ->
                    setIcon(ContextCompat.getDrawable(requireContext(), icon)?.mutate()?.apply {
                        model.iconTintRes?.let { setTint(ContextCompat.getColor(requireContext(), it)) }
                    })
                }
            }
            .create()
    }

    companion object {
        fun createInstance(model: BCUiDialogModel): DialogFragment = MessageDialog().apply { this.model = model }
    }
}
