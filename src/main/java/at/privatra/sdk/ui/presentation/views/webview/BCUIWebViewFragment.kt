/*
 * Hosts a web page inside the SDK UI. createInstance stores the URL in the fragment arguments, and
 * onViewCreated copies it into the view model, wires the BCUIWebViewPWA callbacks, refreshes the
 * toolbar, then either loads the URL or shows a network error dialog. The callback object routes
 * web view events to the view model (resume, close, toolbar back state), the progress bar, and the
 * dialog and permission services. Back presses go to the web view's own history first. The view
 * model and binding are lateinit, so onCreate and onCreateView must run before onViewCreated.
 */
package at.privatra.sdk.ui.presentation.views.webview

import android.Manifest
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProviders
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.databinding.PrivatraSdkUiFragmentWebviewBinding
import at.privatra.sdk.ui.injection.BCUIComponent
import at.privatra.sdk.ui.injection.BCUIViewModelFactory
import at.privatra.sdk.ui.presentation.viewmodles.webview.BCUIWebViewFragmentViewModel
import at.privatra.sdk.ui.presentation.views.BCUIPageFragment
import at.privatra.sdk.ui.presentation.viewservices.BCUIIDialogService
import at.privatra.sdk.ui.presentation.viewservices.navigation.BCUIIBackButtonParticipant
import at.privatra.sdk.ui.presentation.viewservices.permission.BCUIPermissionResultHandler
import at.privatra.sdk.ui.presentation.widgets.BCUIWebViewPWA

class BCUIWebViewFragment : BCUIPageFragment(), BCUIIBackButtonParticipant {

    companion object {
        private const val EXTRA_URL = "EXTRA_URL"

        fun createInstance(url: String): BCUIWebViewFragment {
            val bcuiWebViewFragment = BCUIWebViewFragment()
            // A capacity of 1 matches the single URL entry stored below.
            val args = Bundle(1)
            args.putString(EXTRA_URL, url)
            bcuiWebViewFragment.arguments = args
            return bcuiWebViewFragment
        }
    }

    //init params
    private lateinit var viewModel: BCUIWebViewFragmentViewModel

    //ui
    private lateinit var binding: PrivatraSdkUiFragmentWebviewBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The component must be set before the factory on the next step receives it.
        component = BCUIComponent.get(this)

        //init viewmodel
        viewModel = ViewModelProviders.of(this, BCUIViewModelFactory(component)).get(BCUIWebViewFragmentViewModel::class.java)
        initializeViewModel(viewModel)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned root view
        // itself.
        binding = DataBindingUtil.inflate(inflater, R.layout.privatra_sdk_ui_fragment_webview, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //check if extra was set
        val args = arguments
        // Without arguments, viewModel.url keeps its current value. A missing key yields the empty
        // string default, and isUrlValid decides whether that can be loaded.
        if (args != null) {
            viewModel.url = args.getString(EXTRA_URL, "")
        }

        // Callbacks are installed before any load, so progress, error and permission events from
        // the first page reach the fragment.
        setupWebView()

        //update toolbar
        viewModel.updateToolbar(false)

        //load url
        if (viewModel.isUrlValid()) {
            binding.privatraSdkUiFragmentWebviewWebview.load(viewModel.url)
        } else {
            // With an invalid URL nothing is loaded, and confirming the dialog navigates back out
            // of this page.
            dialogService.displayNetworkErrorDialog(DialogInterface.OnClickListener { _, _ -> viewModel.navigateBack() })
        }
    }

    /**
     * Returns the web view's result unchanged. When it stepped back in its own history, the
     * toolbar is refreshed with whether further back steps remain.
     */
    override fun handleBackButton(): Boolean {
        val navigatedBack = binding.privatraSdkUiFragmentWebviewWebview.navigateBack()

        if (navigatedBack) {
            viewModel.updateToolbar(binding.privatraSdkUiFragmentWebviewWebview.canGoBack())
        }

        return navigatedBack
    }

    /**
     * Always returns false, so this fragment does not claim close presses.
     */
    override fun handleCloseButton(): Boolean {
        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    //region private methods
    private fun setupWebView() {
        val webViewPWA = binding.privatraSdkUiFragmentWebviewWebview

        webViewPWA.webViewPWAListener = (object : BCUIWebViewPWA.BCUIWebViewPWACallback {
            override fun allowResume(allow: Boolean) {
                viewModel.setResumeAllowed(allow)
            }

            override fun showLoading(showLoading: Boolean) {
                // INVISIBLE rather than GONE keeps the bar's space in the layout, so the content
                // does not shift when loading toggles.
                val visibility = if (showLoading) View.VISIBLE else View.INVISIBLE
                binding.privatraSdkUiFragmentWebviewProgressBar.visibility = visibility
            }

            override fun requestLocationPermission(resultHandler: BCUIPermissionResultHandler) {
                //request permission
                permissionService.requestPermission(this@BCUIWebViewFragment, Manifest.permission.ACCESS_FINE_LOCATION, resultHandler)
            }

            override fun showNetworkError() {
                dialogService.displayNetworkErrorDialog()
            }

            override fun showHttpError() {
                dialogService.displayDialog(
                        R.drawable.privatra_sdk_ui_ic_attention,
                        R.string.privatra_sdk_ui_error_http_title,
                        R.string.privatra_sdk_ui_error_http_message,
                        R.string.privatra_sdk_ui_btn_next,
                        DialogInterface.OnClickListener { _, _ -> viewModel.navigateBack() },
                        null,
                        null,
                        BCUIIDialogService.BCUIDialogType.INFO
                )
            }

            override fun finish() {
                viewModel.navigateWithClose()
            }

            override fun onRefreshed() {
                // After a refresh, the toolbar's back state is taken from the web view's current
                // history.
                viewModel.updateToolbar(webViewPWA.canGoBack())
            }

            override fun onLoadingProgressChanged(progress: Int) {
                // The progress value is passed to the bar as is, with no scaling.
                binding.privatraSdkUiFragmentWebviewProgressBar.progress = progress
            }
        })
    }
    //endregion
}
