/*
 * Shows a modal dialog with one text field and OK and Cancel buttons. OK passes the field's text
 * to the constructor's listener through confirmLend. The text is read when OK is pressed, not when
 * the dialog is built.
 */
package dk.oblarel.venue.mvp.views.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.EditText

import androidx.fragment.app.DialogFragment

import dk.oblarel.venue.R

class LendSeasonCardDialog(private val onPositiveClick: LendSeasonCardClicklistener? = null) : DialogFragment() {

    private lateinit var emailInput: EditText

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = this.activity ?: throw IllegalStateException("Activity cannot be null")

        val view = activity.layoutInflater.inflate(R.layout.dialog_lendseasoncard, null)
        emailInput = view.findViewById(R.id.dialog_lendseasoncard_input_edittext)
        val builder = AlertDialog.Builder(activity)
        builder.setView(view)
        builder.setTitle(R.string.lend_season_card_dialog_title)
        builder.setMessage(R.string.lend_season_card_dialog_message)
        // With no listener, OK only closes the dialog, since AlertDialog dismisses itself after a
        // button click.
        builder.setPositiveButton(
            R.string.button_ok
        ) { dialog, _ -> onPositiveClick?.confirmLend(emailInput.text.toString()) }
        builder.setNegativeButton(R.string.button_cancel) { dialog, _ -> dialog.dismiss()
        }
        return builder.create()
    }

}
