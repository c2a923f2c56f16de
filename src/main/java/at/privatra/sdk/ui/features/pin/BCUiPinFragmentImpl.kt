/*
 * PIN-entry fragment that passes its launch flags to a view model and mirrors the view model's
 * streams onto the PIN view. createInstance puts the flags in the arguments Bundle, and
 * onViewCreated reads them back and passes them with the host activity to initialize. onCreate
 * routes navigation and message requests to their services and gives the view model the progress
 * service, deferring the disposal of both services until onDestroy. Subscriptions to the PIN
 * model, number-pad visibility and settings visibility are made for each new view and cleared in
 * onDestroyView.
 */
package at.privatra.sdk.ui.features.pin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.databinding.BcuiFragmentPinBinding
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import at.privatra.sdk.ui.presentation.viewservices.message.MessageService
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationService
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import at.privatra.sdk.ui.utils.rx.subscribeMain
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposables
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class BCUiPinFragmentImpl : BCUiPinFragment(), KoinComponent {

    companion object {
        fun createInstance(changePin: Boolean, useBiometrics: Boolean = false, showPinInfoButton: Boolean): BCUiPinFragment {
            return BCUiPinFragmentImpl().apply {
                arguments = Bundle(1).apply {
                    putBoolean("EXTRA_CHANGE_PIN", changePin)
                    putBoolean("EXTRA_USE_BIOMETRICS", useBiometrics)
                    putBoolean("EXTRA_SHOW_PIN_INFO_BUTTON", showPinInfoButton)
                }
            }
        }

        /**
         * Reads each flag with false as the fallback for a missing key, then initializes the view
         * model with those flags and the activity.
         */
        private fun bindData(arguments: Bundle, viewModel: BCUiPinViewModel, context: FragmentActivity) {
            arguments.apply {
                viewModel.initialize(
                    changingPin = getBoolean("EXTRA_CHANGE_PIN", false),
                    withBiometrics = getBoolean("EXTRA_USE_BIOMETRICS", false),
                    activity = context
                )
            }
        }
    }

    /**
     * Lives from onCreate to onDestroy and holds the service-disposal actions; it is disposed
     * rather than cleared, so it cannot be reused, which is why onCreate builds a fresh one.
     */
    private lateinit var disposables: CompositeDisposable
    /**
     * Holds the per-view subscriptions and is cleared rather than disposed, so the same container
     * still accepts subscriptions when a new view is created.
     */
    private val viewDisposables = CompositeDisposable()

    /**
     * The first lambda given to viewLifecycleLazy calls onPinViewModelChanged(null), which
     * detaches the PIN model from the view and hides the info button.
     */
    private var binding: BcuiFragmentPinBinding by viewLifecycleLazy({ onPinViewModelChanged(null) }) { BcuiFragmentPinBinding.inflate(layoutInflater) }

    private val viewModel by viewModel<BCUiPinViewModel>()
    /**
     * Koin resolves each service lazily on first use, passing this fragment as a definition
     * parameter.
     */
    private val navigationService: NavigationService by inject { parametersOf(this) }
    private val messageService: MessageService by inject { parametersOf(this) }
    private val progressService: ProgressService by inject { parametersOf(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.setTheme(R.style.BCUi_Theme)
        disposables = CompositeDisposable()
        navigationService.subscribeViewRequest(viewModel.navigationRequest)
        messageService.subscribeMessageRequests(viewModel.messageRequest)
        viewModel.progressService = progressService
        // Disposing the composite in onDestroy runs these two actions, so the services are
        // released together with the fragment rather than with each view.
        disposables.addAll(Disposables.fromAction(navigationService::dispose), Disposables.fromAction(messageService::dispose))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The container is used only for layout parameters and the view is not attached to it; the
        // fragment manager adds the returned root itself.
        binding = BcuiFragmentPinBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        // Clearing before super stops the stream callbacks from touching the binding while the
        // view is being torn down.
        viewDisposables.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without arguments, initialize is never called on the view model.
        arguments?.let {
            bindData(it, viewModel, requireActivity())
        }

        // Read once per view, so a later change to this flag does not show until the view is
        // recreated.
        binding.environmentHint.isVisible = viewModel.environmentHintVisible

        viewDisposables.add(
            viewModel.pinViewModel.subscribeMain(::onPinViewModelChanged)
        )
        viewDisposables.add(
            viewModel.visibility.subscribeMain(::onVisibilityChanged)
        )
        viewDisposables.add(
            viewModel.settingsVisible.subscribeMain(::onSettingsVisibilityChanged)
        )
    }

    private fun onPinViewModelChanged(pinViewModel: PinViewModel?) {
        binding.apply {
            pinView.viewModel = pinViewModel
            // The info button is shown only while a pin view model is set, and passing null hides
            // it.
            pinView.findViewById<View>(R.id.buttonShowPinInfo).isVisible = pinViewModel != null
        }
    }

    private fun onVisibilityChanged(visible: Boolean) {
        binding.apply {
            // The number pad is looked up by id inside the PIN view and is hidden whenever the
            // stream emits false.
            pinView.findViewById<View>(R.id.numberPad).isVisible = visible
        }
    }

    private fun onSettingsVisibilityChanged(visible: Boolean) {
        // The settings button inside the PIN view follows the settings-visibility stream in the
        // same way.
        binding.pinView.findViewById<View>(R.id.settingsButton).isVisible = visible
    }
}
