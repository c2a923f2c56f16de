/*
 * Shows the camera barcode preview and starts or stops scanning in response to lifecycle callbacks
 * and the ViewModel's onPause and onResume relays. Button taps go to the ViewModel's relays, which
 * post notification events. Every preview and torch step depends on the ViewModel's camera
 * permission flag, which reads false until onViewCreated hands over the permission service.
 */
package at.privatra.sdk.ui.features.scan

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isGone
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.databinding.BcuiFragmentScanBinding
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionService
import at.privatra.sdk.ui.utils.rx.subscribeMain
import io.reactivex.disposables.CompositeDisposable
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

internal class BCUiScanFragmentImpl : BCUiScanFragment(), KoinComponent {

    /**
     * The initializer binds to requireView(), so it can only be used after the view exists, and
     * onCreateView assigns the inflated binding directly.
     */
    private var binding: BcuiFragmentScanBinding by viewLifecycleLazy({ stopPreview() }) {
        BcuiFragmentScanBinding.bind(requireView())
    }
    private val viewModel by viewModel<BCUiScanViewModel>()
    /**
     * The fragment itself is passed as the Koin parameter when the service is first created from
     * onViewCreated.
     */
    private val permissionService by inject<PermissionService>(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
        parametersOf(this)
    }

    /**
     * Holds the relay subscriptions made in onViewCreated and is created in onCreate, so it
     * outlives each view.
     */
    private lateinit var disposables: CompositeDisposable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.setTheme(R.style.BCUi_Theme)
        disposables = CompositeDisposable()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = BcuiFragmentScanBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        // clear() rather than dispose() keeps the container usable, so a recreated view can add
        // fresh subscriptions without the old ones piling up.
        disposables.clear()
        super.onDestroyView()
    }

    /**
     * Disposes the subscription container, which is created in onCreate.
     */
    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        stopPreview()
    }

    override fun onResume() {
        super.onResume()
        // This only resumes the camera, because the single-shot decode is armed in onViewCreated
        // or resumePreview.
        if (viewModel.permissionsGranted) {
            binding.preview.resume()
            binding.preview.visibility = View.VISIBLE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Setting the service makes the ViewModel read the CAMERA permission, so
        // permissionsGranted below already reflects it.
        viewModel.permissionService = permissionService

        // The torch follows the toggle's checked state, and stopPreview unchecks it so the torch
        // stays off after a pause.
        binding.flashButtonGroup.addOnButtonCheckedListener { _, _, isChecked ->
            if (isChecked) binding.preview.setTorchOn() else binding.preview.setTorchOff()
        }

        binding.bluetoothButton.also {
            it.isGone = !viewModel.showPrisaNo
            it.setOnClickListener { viewModel.bluetoothPressed.accept(Unit) }
        }

        binding.cancelButton.setOnClickListener { viewModel.cancelPressed.accept(Unit) }

        with(binding.preview) {
            initializeFromIntent(
                Intent()
                    .putExtra("PROMPT_MESSAGE", "")
                    .putExtra("SCAN_TYPE", 2)
            )

            viewFinder.visibility = View.INVISIBLE
        }

        if (viewModel.permissionsGranted) {
            // decodeSingle delivers one result and then stops decoding, so resumePreview must
            // re-arm it after each scan.
            binding.preview.decodeSingle(viewModel.scanCallback)
        }

        // The ViewModel pauses after each new scan and resumes on permission grant or on bottom
        // sheet or dialog events.
        disposables.add(viewModel.onPause.subscribeMain { stopPreview() })
        disposables.add(viewModel.onResume.subscribeMain { resumePreview() })
    }

    private fun resumePreview() {
        if (viewModel.permissionsGranted) {
            binding.preview.decodeSingle(viewModel.scanCallback)
            binding.preview.resume()
            binding.preview.visibility = View.VISIBLE
        }
    }

    private fun stopPreview() {
        if (viewModel.permissionsGranted) {
            binding.flashButtonGroup.clearChecked()
            binding.preview.setTorchOff()
            binding.preview.pause()
            binding.preview.visibility = View.INVISIBLE
        }
    }

    companion object {
        fun createInstance(): BCUiScanFragment = BCUiScanFragmentImpl()
    }
}
