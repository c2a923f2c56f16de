/*
 * Shows a modal message dialog whose content comes from a data-bound layout driven by
 * BCUIDialogViewModel. createInstance sets the application, the dialog data and the status bar
 * color, and onCreateDialog reads all three, so they must be set before the dialog is shown.
 * onCreateDialog builds the base window, attaches the view model to the binding and passes the
 * data to it. It then subscribes to the view model's dismiss stream, and that subscription is the
 * dialog's own way to close itself.
 */
package at.privatra.sdk.ui.presentation.views.dialogs

import android.app.Application
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.annotation.ColorRes
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProviders
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.databinding.PrivatraSdkUiDialogBinding
import at.privatra.sdk.ui.injection.BCUIViewModelFactory
import at.privatra.sdk.ui.presentation.viewmodles.dialogs.BCUIDialogViewModel
import at.privatra.sdk.ui.presentation.viewservices.BCUIIDialogService
import io.reactivex.functions.Consumer

class BCUIDialog : BCUIBaseDialog() {

    /**
     * Holds a color resource ID; it stays 0 unless createInstance sets it.
     */
    private var primaryColorRes = 0

    lateinit var application: Application

    lateinit var dialogData: DialogData

    private lateinit var viewModel: BCUIDialogViewModel

    private lateinit var binding: PrivatraSdkUiDialogBinding

    companion object {
        fun createInstance(application: Application, dialogData: DialogData, @ColorRes primaryColorRes: Int): BCUIDialog {
            val dialog = BCUIDialog()
            dialog.application = application
            dialog.dialogData = dialogData
            dialog.primaryColorRes = primaryColorRes

            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState, this.primaryColorRes)

        // The view model is scoped to this fragment, and the factory supplies the application.
        this.viewModel = ViewModelProviders.of(this, BCUIViewModelFactory(application = this.application))
                .get(BCUIDialogViewModel::class.java)

        // The layout is inflated without a parent because setContentView attaches it to the dialog
        // window.
        this.binding = DataBindingUtil.inflate(activity!!.layoutInflater, R.layout.privatra_sdk_ui_dialog, null, false)
        this.binding.viewModel = this.viewModel

        // Back presses and outside taps do nothing, so the dialog closes only through the dismiss
        // stream or the base onPause.
        this.isCancelable = false
        dialog.setContentView(this.binding.root)

        // This binds after binding.viewModel is assigned, so the layout sees the data.
        this.viewModel.bind(this.dialogData)

        // The subscription goes into disposables so the base class disposes it in onDestroy, and
        // ErrorLogger handles stream errors.
        this.disposables.add(this.viewModel.dismiss.subscribe(Consumer { dismiss() }, ErrorLogger))

        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Both button labels and both listeners are nullable, so either button can be left out.
     */
    data class DialogData (
        val imageResource: Int,
        val title: CharSequence,
        val message: CharSequence,
        val positiveButton: CharSequence?,
        val positiveButtonListener: DialogInterface.OnClickListener?,
        val negativeButton: CharSequence?,
        val negativeButtonListener: DialogInterface.OnClickListener?,
        val dialogType: BCUIIDialogService.BCUIDialogType
    ){
        enum class DialogType { INFO, ERROR }
    }
}
