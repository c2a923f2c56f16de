/*
 * Shows the PIN page as a fragment. During onCreate it gets its component, builds
 * BCUIPinFragmentViewModel through the component-backed factory and hands it to the base page with
 * initializeViewModel. In onCreateView it inflates a data-bound layout and keeps the binding for
 * later use.
 */
package at.privatra.sdk.ui.presentation.views.pin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProviders
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.databinding.PrivatraSdkUiFragmentPinBinding
import at.privatra.sdk.ui.injection.BCUIComponent
import at.privatra.sdk.ui.injection.BCUIViewModelFactory
import at.privatra.sdk.ui.presentation.viewmodles.pin.BCUIPinFragmentViewModel
import at.privatra.sdk.ui.presentation.views.BCUIPageFragment

class BCUIPinFragment : BCUIPageFragment() {
    //init params
    private lateinit var viewModel: BCUIPinFragmentViewModel

    //ui
    private lateinit var binding: PrivatraSdkUiFragmentPinBinding

    companion object {
        fun createInstance(): BCUIPinFragment {
            return BCUIPinFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The component is assigned first because the factory built on the next line receives it.
        component = BCUIComponent.get(this)

        //init viewmodel
        viewModel = ViewModelProviders.of(this, BCUIViewModelFactory(component)).get(BCUIPinFragmentViewModel::class.java)
        initializeViewModel(viewModel)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned root view to the
        // container itself.
        binding = DataBindingUtil.inflate(inflater, R.layout.privatra_sdk_ui_fragment_pin, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
