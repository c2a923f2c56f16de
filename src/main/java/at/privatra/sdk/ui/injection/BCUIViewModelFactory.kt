/*
 * Builds the SDK's view models by matching the requested class. It takes dependencies from a
 * BCUIComponent or, for the dialog view model, from an Application. Both constructor arguments
 * default to null, so the caller must supply whichever one the requested class needs.
 */
package at.privatra.sdk.ui.injection

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import at.privatra.sdk.ui.presentation.viewmodles.card.BCUICardFragmentViewModel
import at.privatra.sdk.ui.presentation.viewmodles.dialogs.BCUIDialogViewModel
import at.privatra.sdk.ui.presentation.viewmodles.main.BCUIMainFragmentViewModel
import at.privatra.sdk.ui.presentation.viewmodles.pin.BCUIPinFragmentViewModel
import at.privatra.sdk.ui.presentation.viewmodles.webview.BCUIWebViewFragmentViewModel

class BCUIViewModelFactory(
    private var component: BCUIComponent? = null,
    private val application: Application? = null
) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Matching uses exact class equality, so a subclass of a listed view model falls through
        // to the else branch.
        return when (modelClass) {
            BCUIMainFragmentViewModel::class.java -> {
                BCUIMainFragmentViewModel(component!!.uiRepository()) as T
            }
            BCUIPinFragmentViewModel::class.java -> {
                BCUIPinFragmentViewModel() as T
            }
            BCUICardFragmentViewModel::class.java -> {
                BCUICardFragmentViewModel(
                    component!!.application(),
                    component!!.uiRepository()
                ) as T
            }
            BCUIWebViewFragmentViewModel::class.java -> {
                BCUIWebViewFragmentViewModel(
                    component!!.application(),
                    component!!.uiRepository(),
                    component!!.networkObserver()
                ) as T
            }
            BCUIDialogViewModel::class.java -> {
                // Only this branch reads application. Every other branch except the pin view model
                // dereferences component with !!.
                BCUIDialogViewModel(application!!) as T
            }
            else -> return super.create(modelClass)
        }
    }
}
